package com.solberix.common.api.record.dashboard;

/**
 * Host stand-in: the BI platform's DashboardRecordPoints, with only the members the plug-in calls.
 */
public enum DashboardRecordPoints {
    FineWidgetBuild
}
