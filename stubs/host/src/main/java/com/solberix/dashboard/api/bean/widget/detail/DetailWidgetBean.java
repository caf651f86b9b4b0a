package com.solberix.dashboard.api.bean.widget.detail;

/**
 * Host stand-in: the BI platform's DetailWidgetBean, with only the members the plug-in calls.
 */
public class DetailWidgetBean {
}
