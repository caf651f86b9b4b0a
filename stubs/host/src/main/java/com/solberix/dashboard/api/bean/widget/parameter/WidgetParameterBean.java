package com.solberix.dashboard.api.bean.widget.parameter;

/**
 * Host stand-in: the BI platform's WidgetParameterBean, with only the members the plug-in calls.
 */
public class WidgetParameterBean {
}
