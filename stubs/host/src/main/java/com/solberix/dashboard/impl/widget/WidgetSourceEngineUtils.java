package com.solberix.dashboard.impl.widget;

/**
 * Host stand-in: the BI platform's WidgetSourceEngineUtils, with only the members the plug-in calls.
 */
public class WidgetSourceEngineUtils {
}
