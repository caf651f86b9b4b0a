package com.solberix.common.api.vo.dashboard.report;

/**
 * Host stand-in: the BI platform's ReportConfigBundleVO, with only the members the plug-in calls.
 */
public class ReportConfigBundleVO {
}
