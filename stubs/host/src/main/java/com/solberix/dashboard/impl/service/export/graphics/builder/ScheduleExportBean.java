package com.solberix.dashboard.impl.service.export.graphics.builder;

import com.solberix.common.impl.service.export.ExportParameter;
import com.solberix.dashboard.api.bean.report.ReportBean;

/**
 * Host stand-in: the BI platform's ScheduleExportBean, with only the members the plug-in calls.
 */
public class ScheduleExportBean {

    private final ExportParameter parameter;

    public ScheduleExportBean(ExportParameter parameter) {
        this.parameter = parameter;
    }

    private ReportBean reportBean;

    /**
     * The export of the report with those parameters.
     */
    public ScheduleExportBean(ExportParameter parameter, ReportBean reportBean) {
        this.parameter = parameter;
        this.reportBean = reportBean;
    }

    /**
     * The report exported; null when none was named.
     */
    public ReportBean getReportBean() {
        return reportBean;
    }

    public ExportParameter getParameter() {
        return parameter;
    }
}
