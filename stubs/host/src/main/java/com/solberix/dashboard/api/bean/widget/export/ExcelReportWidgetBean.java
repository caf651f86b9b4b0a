package com.solberix.dashboard.api.bean.widget.export;

/**
 * Host stand-in: the BI platform's ExcelReportWidgetBean, with only the members the plug-in calls.
 */
public class ExcelReportWidgetBean {
}
