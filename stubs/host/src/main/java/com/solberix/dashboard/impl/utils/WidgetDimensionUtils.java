package com.solberix.dashboard.impl.utils;

/**
 * Host stand-in: the BI platform's WidgetDimensionUtils, with only the members the plug-in calls.
 */
public class WidgetDimensionUtils {
}
