package com.solberix.dashboard.api.request.widget;

/**
 * Host stand-in: the BI platform's RelationInfoAnalysisFieldBean, with only the members the plug-in calls.
 */
public class RelationInfoAnalysisFieldBean {
}
