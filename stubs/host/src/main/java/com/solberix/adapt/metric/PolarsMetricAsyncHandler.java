package com.solberix.adapt.metric;

/**
 * Host stand-in: the BI platform's PolarsMetricAsyncHandler, with only the members the plug-in calls.
 */
public class PolarsMetricAsyncHandler {
}
