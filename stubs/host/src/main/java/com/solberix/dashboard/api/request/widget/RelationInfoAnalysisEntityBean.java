package com.solberix.dashboard.api.request.widget;

/**
 * Host stand-in: the BI platform's RelationInfoAnalysisEntityBean, with only the members the plug-in calls.
 */
public class RelationInfoAnalysisEntityBean {
}
