package com.solberix.common.api.structure.dashboard.report;

/**
 * Host stand-in: the BI platform's ReportConfig, with only the members the plug-in calls.
 */
public class ReportConfig {
}
