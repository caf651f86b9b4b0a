package com.solberix.dashboard.api.bean.widget.control;

/**
 * Host stand-in: the BI platform's AbstractControlWidgetBean, with only the members the plug-in calls.
 */
public class AbstractControlWidgetBean {
}
