package com.solberix.dashboard.impl.helper.pool;

/**
 * Host stand-in: the BI platform's FineReportPoolBeanCreator, with only the members the plug-in calls.
 */
public class FineReportPoolBeanCreator {
}
