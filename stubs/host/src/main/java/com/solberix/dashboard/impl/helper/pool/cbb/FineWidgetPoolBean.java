package com.solberix.dashboard.impl.helper.pool.cbb;

/**
 * Host stand-in: the BI platform's FineWidgetPoolBean, with only the members the plug-in calls.
 */
public class FineWidgetPoolBean {
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private String reportId;

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
}
