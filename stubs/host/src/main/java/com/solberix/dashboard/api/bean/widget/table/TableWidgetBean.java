package com.solberix.dashboard.api.bean.widget.table;

/**
 * Host stand-in: the BI platform's TableWidgetBean, with only the members the plug-in calls.
 */
public class TableWidgetBean {
}
