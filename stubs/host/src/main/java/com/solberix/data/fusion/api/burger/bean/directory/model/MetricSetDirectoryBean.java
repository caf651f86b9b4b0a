package com.solberix.data.fusion.api.burger.bean.directory.model;

/**
 * Host stand-in: the BI platform's MetricSetDirectoryBean, with only the members the plug-in calls.
 */
public class MetricSetDirectoryBean {
}
