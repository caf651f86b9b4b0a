package com.solberix.common.api.helper;

/**
 * Host stand-in: the BI platform's AnalysisTableServiceHelper, with only the members the plug-in calls.
 */
public class AnalysisTableServiceHelper {
}
