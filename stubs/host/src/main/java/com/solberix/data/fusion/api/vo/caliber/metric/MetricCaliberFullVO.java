package com.solberix.data.fusion.api.vo.caliber.metric;

/**
 * Host stand-in: the BI platform's MetricCaliberFullVO, with only the members the plug-in calls.
 */
public class MetricCaliberFullVO {
}
