package com.solberix.common.api.record.dashboard;

/**
 * Host stand-in: the BI platform's DashboardRecorders, with only the members the plug-in calls.
 */
public class DashboardRecorders {
}
