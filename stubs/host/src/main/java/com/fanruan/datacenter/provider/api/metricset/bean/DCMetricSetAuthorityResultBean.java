package com.fanruan.datacenter.provider.api.metricset.bean;

/**
 * Host stand-in: the BI platform's DCMetricSetAuthorityResultBean, with only the members the plug-in calls.
 */
public class DCMetricSetAuthorityResultBean {
}
