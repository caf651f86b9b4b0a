package com.solberix.expression.impl.eo;

/**
 * Host stand-in: the BI platform's SemiAdditivityExpressionView, with only the members the plug-in calls.
 */
public class SemiAdditivityExpressionView {
}
