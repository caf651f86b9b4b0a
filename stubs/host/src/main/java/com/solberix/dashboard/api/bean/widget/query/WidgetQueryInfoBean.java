package com.solberix.dashboard.api.bean.widget.query;

/**
 * Host stand-in: the BI platform's WidgetQueryInfoBean, with only the members the plug-in calls.
 */
public class WidgetQueryInfoBean {
}
