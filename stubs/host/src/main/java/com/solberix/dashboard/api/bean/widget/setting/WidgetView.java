package com.solberix.dashboard.api.bean.widget.setting;

/**
 * Host stand-in: the BI platform's WidgetView, with only the members the plug-in calls.
 */
public class WidgetView {
}
