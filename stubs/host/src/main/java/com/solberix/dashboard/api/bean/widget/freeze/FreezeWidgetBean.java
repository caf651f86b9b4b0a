package com.solberix.dashboard.api.bean.widget.freeze;

/**
 * Host stand-in: the BI platform's FreezeWidgetBean, with only the members the plug-in calls.
 */
public class FreezeWidgetBean {
}
