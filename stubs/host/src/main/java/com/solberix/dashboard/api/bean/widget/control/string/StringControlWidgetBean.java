package com.solberix.dashboard.api.bean.widget.control.string;

/**
 * Host stand-in: the BI platform's StringControlWidgetBean, with only the members the plug-in calls.
 */
public class StringControlWidgetBean {
}
