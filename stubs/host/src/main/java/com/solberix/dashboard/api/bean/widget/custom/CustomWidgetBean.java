package com.solberix.dashboard.api.bean.widget.custom;

/**
 * Host stand-in: the BI platform's CustomWidgetBean, with only the members the plug-in calls.
 */
public class CustomWidgetBean {
}
