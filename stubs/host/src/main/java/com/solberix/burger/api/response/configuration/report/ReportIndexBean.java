package com.solberix.burger.api.response.configuration.report;

/**
 * Host stand-in: the BI platform's ReportIndexBean, with only the members the plug-in calls.
 */
public class ReportIndexBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
