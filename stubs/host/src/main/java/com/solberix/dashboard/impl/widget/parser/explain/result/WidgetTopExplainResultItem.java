package com.solberix.dashboard.impl.widget.parser.explain.result;

/**
 * Host stand-in: the BI platform's WidgetTopExplainResultItem, with only the members the plug-in calls.
 */
public class WidgetTopExplainResultItem {
}
