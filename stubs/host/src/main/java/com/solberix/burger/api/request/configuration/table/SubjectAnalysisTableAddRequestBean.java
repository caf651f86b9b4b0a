package com.solberix.burger.api.request.configuration.table;

/**
 * Host stand-in: the BI platform's SubjectAnalysisTableAddRequestBean, with only the members the plug-in calls.
 */
public class SubjectAnalysisTableAddRequestBean {
}
