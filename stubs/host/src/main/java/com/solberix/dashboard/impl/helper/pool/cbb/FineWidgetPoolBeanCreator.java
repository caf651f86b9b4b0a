package com.solberix.dashboard.impl.helper.pool.cbb;

/**
 * Host stand-in: the BI platform's FineWidgetPoolBeanCreator, with only the members the plug-in calls.
 */
public class FineWidgetPoolBeanCreator {
}
