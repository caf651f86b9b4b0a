package com.fanruan.datacenter.provider.api.metricset;

/**
 * Host stand-in: the BI platform's MetricSetApiProvider, with only the members the plug-in calls.
 */
public class MetricSetApiProvider {
}
