package com.solberix.dashboard.api.bean.widget.query;

/**
 * Host stand-in: the BI platform's ModelOrgFieldBean, with only the members the plug-in calls.
 */
public class ModelOrgFieldBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
