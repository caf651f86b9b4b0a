package com.solberix.data.fusion.api.vo.metric;

/**
 * Host stand-in: the BI platform's SematicMetricDetailVO, with only the members the plug-in calls.
 */
public class SematicMetricDetailVO {
}
