package com.solberix.dashboard.impl.service.export.graphics.builder;

import com.solberix.common.impl.service.export.ExportParameter;

/**
 * Host stand-in: the BI platform's ScheduleExportBean, with only the members the plug-in calls.
 */
public class ScheduleExportBean {

    private final ExportParameter parameter;

    public ScheduleExportBean(ExportParameter parameter) {
        this.parameter = parameter;
    }

    private com.solberix.dashboard.api.bean.report.ReportBean reportBean;

    /**
     * The export of the report with those parameters.
     */
    public ScheduleExportBean(ExportParameter parameter, com.solberix.dashboard.api.bean.report.ReportBean reportBean) {
        this.parameter = parameter;
        this.reportBean = reportBean;
    }

    /**
     * The report exported; null when none was named.
     */
    public com.solberix.dashboard.api.bean.report.ReportBean getReportBean() {
        return reportBean;
    }

    public ExportParameter getParameter() {
        return parameter;
    }
}
