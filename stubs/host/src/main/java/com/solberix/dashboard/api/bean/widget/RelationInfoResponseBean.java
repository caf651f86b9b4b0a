package com.solberix.dashboard.api.bean.widget;

/**
 * Host stand-in: the BI platform's RelationInfoResponseBean, with only the members the plug-in calls.
 */
public class RelationInfoResponseBean {
}
