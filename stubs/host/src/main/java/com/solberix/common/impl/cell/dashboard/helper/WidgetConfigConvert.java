package com.solberix.common.impl.cell.dashboard.helper;

/**
 * Host stand-in: the BI platform's WidgetConfigConvert, with only the members the plug-in calls.
 */
public class WidgetConfigConvert {
}
