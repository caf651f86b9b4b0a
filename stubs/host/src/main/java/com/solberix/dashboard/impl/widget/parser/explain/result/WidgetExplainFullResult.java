package com.solberix.dashboard.impl.widget.parser.explain.result;

/**
 * Host stand-in: the BI platform's WidgetExplainFullResult, with only the members the plug-in calls.
 */
public class WidgetExplainFullResult {
}
