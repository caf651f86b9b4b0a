package com.solberix.dashboard.api.bean.widget.explain;

/**
 * Host stand-in: the BI platform's WidgetExplainRequestBean, with only the members the plug-in calls.
 */
public class WidgetExplainRequestBean {
}
