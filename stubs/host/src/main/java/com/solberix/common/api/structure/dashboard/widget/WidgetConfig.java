package com.solberix.common.api.structure.dashboard.widget;

/**
 * Host stand-in: the BI platform's WidgetConfig, with only the members the plug-in calls.
 */
public class WidgetConfig {
}
