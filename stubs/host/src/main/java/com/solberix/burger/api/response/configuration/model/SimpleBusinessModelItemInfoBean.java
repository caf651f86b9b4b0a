package com.solberix.burger.api.response.configuration.model;

/**
 * Host stand-in: the BI platform's SimpleBusinessModelItemInfoBean, with only the members the plug-in calls.
 */
public class SimpleBusinessModelItemInfoBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private int resourceType;

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }
}
