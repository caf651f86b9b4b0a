package com.solberix.common.api.helper;

/**
 * Host stand-in: the BI platform's AnalysisTableColumnFilterHelper, with only the members the plug-in calls.
 */
public class AnalysisTableColumnFilterHelper {
}
