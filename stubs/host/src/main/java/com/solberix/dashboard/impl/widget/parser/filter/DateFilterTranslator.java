package com.solberix.dashboard.impl.widget.parser.filter;

/**
 * Host stand-in: the BI platform's DateFilterTranslator, with only the members the plug-in calls.
 */
public class DateFilterTranslator {
}
