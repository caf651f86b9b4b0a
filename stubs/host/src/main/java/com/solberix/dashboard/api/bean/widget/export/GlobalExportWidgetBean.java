package com.solberix.dashboard.api.bean.widget.export;

/**
 * Host stand-in: the BI platform's GlobalExportWidgetBean, with only the members the plug-in calls.
 */
public class GlobalExportWidgetBean {
}
