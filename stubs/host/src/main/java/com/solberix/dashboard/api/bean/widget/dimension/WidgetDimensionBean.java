package com.solberix.dashboard.api.bean.widget.dimension;

/**
 * Host stand-in: the BI platform's WidgetDimensionBean, with only the members the plug-in calls.
 */
public class WidgetDimensionBean {
}
