package com.solberix.dashboard.api.bean.widget.control.other;

/**
 * Host stand-in: the BI platform's QueryWidgetBean, with only the members the plug-in calls.
 */
public class QueryWidgetBean {
}
