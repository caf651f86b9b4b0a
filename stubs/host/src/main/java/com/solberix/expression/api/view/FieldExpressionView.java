package com.solberix.expression.api.view;

/**
 * Host stand-in: the BI platform's FieldExpressionView, with only the members the plug-in calls.
 */
public class FieldExpressionView {
}
