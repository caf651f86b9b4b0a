package com.solberix.burger.api.response.configuration.report;

/**
 * Host stand-in: the BI platform's WidgetIndexBean, with only the members the plug-in calls.
 */
public class WidgetIndexBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
