package com.solberix.common.api.structure.dashboard.report;

/**
 * Host stand-in: the BI platform's ReportIndex, with only the members the plug-in calls.
 */
public class ReportIndex {

    private String name;

    public String getName() {
        return name;
    }

    private String reportId;

    public String getReportId() {
        return reportId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
}
