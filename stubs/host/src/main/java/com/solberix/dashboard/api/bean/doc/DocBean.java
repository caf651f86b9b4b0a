package com.solberix.dashboard.api.bean.doc;

/**
 * Host stand-in: the BI platform's DocBean, with only the members the plug-in calls.
 */
public class DocBean {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
