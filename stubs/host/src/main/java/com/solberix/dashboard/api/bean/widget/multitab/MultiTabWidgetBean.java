package com.solberix.dashboard.api.bean.widget.multitab;

/**
 * Host stand-in: the BI platform's MultiTabWidgetBean, with only the members the plug-in calls.
 */
public class MultiTabWidgetBean {
}
