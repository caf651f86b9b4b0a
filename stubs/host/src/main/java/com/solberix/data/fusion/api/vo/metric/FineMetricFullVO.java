package com.solberix.data.fusion.api.vo.metric;

/**
 * Host stand-in: the BI platform's FineMetricFullVO, with only the members the plug-in calls.
 */
public class FineMetricFullVO {
}
