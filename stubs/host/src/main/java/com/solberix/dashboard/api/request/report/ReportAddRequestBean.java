package com.solberix.dashboard.api.request.report;

import com.solberix.dashboard.api.bean.report.ReportBean;

/**
 * Host stand-in: the BI platform's ReportAddRequestBean, with only the members the plug-in calls.
 */
public class ReportAddRequestBean {
    private String subjectId;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    private ReportBean report;

    public ReportBean getReport() {
        return report;
    }

    public void setReport(ReportBean report) {
        this.report = report;
    }
}
