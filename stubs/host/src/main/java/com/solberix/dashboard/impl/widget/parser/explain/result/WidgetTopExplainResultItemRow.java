package com.solberix.dashboard.impl.widget.parser.explain.result;

/**
 * Host stand-in: the BI platform's WidgetTopExplainResultItemRow, with only the members the plug-in calls.
 */
public class WidgetTopExplainResultItemRow {
}
