package com.solberix.dashboard.api.bean.report;

/**
 * Host stand-in: the BI platform's ReportGlobalFilter, with only the members the plug-in calls.
 */
public class ReportGlobalFilter {
}
