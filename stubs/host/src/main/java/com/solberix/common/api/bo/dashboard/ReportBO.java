package com.solberix.common.api.bo.dashboard;

/**
 * Host stand-in: the BI platform's ReportBO, with only the members the plug-in calls.
 */
public class ReportBO {
}
