package com.solberix.dashboard.impl.service.report.access;

/**
 * Host stand-in: the BI platform's DashboardOpenParamUtils, with only the members the plug-in calls.
 */
public class DashboardOpenParamUtils {
}
