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

    public ExportParameter getParameter() {
        return parameter;
    }
}
