package com.solberix.expression.api.view;

/**
 * Host stand-in: the BI platform's FilterExpressionView, with only the members the plug-in calls.
 */
public class FilterExpressionView {
}
