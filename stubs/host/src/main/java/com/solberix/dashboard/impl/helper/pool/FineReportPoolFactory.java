package com.solberix.dashboard.impl.helper.pool;

/**
 * Host stand-in: the BI platform's FineReportPoolFactory, with only the members the plug-in calls.
 */
public class FineReportPoolFactory {
}
