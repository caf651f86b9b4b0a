package com.fanruan.datacenter.provider.api.metricset.bean;

/**
 * Host stand-in: the BI platform's DCMetricSetCalculateFieldStructureBean, with only the members the plug-in calls.
 */
public class DCMetricSetCalculateFieldStructureBean {
}
