package com.solberix.expression.api.view;

/**
 * Host stand-in: the BI platform's FieldViews, with only the members the plug-in calls.
 */
public class FieldViews {
}
