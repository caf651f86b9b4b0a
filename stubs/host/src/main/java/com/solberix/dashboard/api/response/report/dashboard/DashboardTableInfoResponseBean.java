package com.solberix.dashboard.api.response.report.dashboard;

/**
 * Host stand-in: the BI platform's DashboardTableInfoResponseBean, with only the members the plug-in calls.
 */
public class DashboardTableInfoResponseBean {
}
