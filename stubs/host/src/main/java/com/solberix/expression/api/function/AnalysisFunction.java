package com.solberix.expression.api.function;

/**
 * Host stand-in: the BI platform's AnalysisFunction, with only the members the plug-in calls.
 */
public class AnalysisFunction {
}
