package com.solberix.common.api.vo.dashboard.widget;

/**
 * Host stand-in: the BI platform's WidgetConfigBundleVO, with only the members the plug-in calls.
 */
public class WidgetConfigBundleVO {
}
