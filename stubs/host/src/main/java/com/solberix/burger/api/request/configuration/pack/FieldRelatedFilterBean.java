package com.solberix.burger.api.request.configuration.pack;

/**
 * Host stand-in: the BI platform's FieldRelatedFilterBean, with only the members the plug-in calls.
 */
public class FieldRelatedFilterBean {
    private String resourceId;
    private int resourceType;
    private boolean related;
    private boolean usable;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public boolean isRelated() {
        return related;
    }

    public void setRelated(boolean related) {
        this.related = related;
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }
}
