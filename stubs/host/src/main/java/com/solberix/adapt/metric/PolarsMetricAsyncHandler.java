package com.solberix.adapt.metric;

/**
 * Host stand-in: the BI platform's PolarsMetricAsyncHandler, with only the members the plug-in calls.
 * The Polars engine is not rebuilt: it has no metrics, so the answer is empty.
 */
public class PolarsMetricAsyncHandler {
    public static String queryMetric(String first, String second, long id) {
        return "";
    }
}
