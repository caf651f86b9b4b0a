package com.solberix.data.fusion.api.vo.metricset;

/**
 * Host stand-in: the BI platform's MetricSetVO, with only the members the plug-in calls.
 */
public class MetricSetVO {
}
