package com.solberix.dashboard.api.bean.report;

/**
 * Host stand-in: the BI platform's ReportBean, with only the members the plug-in calls.
 */
public class ReportBean {
}
