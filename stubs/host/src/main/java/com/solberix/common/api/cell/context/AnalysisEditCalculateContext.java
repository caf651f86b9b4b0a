package com.solberix.common.api.cell.context;

/**
 * Host stand-in: the BI platform's AnalysisEditCalculateContext, with only the members the plug-in calls.
 */
public class AnalysisEditCalculateContext {
}
