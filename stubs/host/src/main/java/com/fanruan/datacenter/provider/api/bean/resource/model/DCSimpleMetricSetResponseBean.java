package com.fanruan.datacenter.provider.api.bean.resource.model;

/**
 * Host stand-in: the BI platform's DCSimpleMetricSetResponseBean, with only the members the plug-in calls.
 */
public class DCSimpleMetricSetResponseBean {
}
