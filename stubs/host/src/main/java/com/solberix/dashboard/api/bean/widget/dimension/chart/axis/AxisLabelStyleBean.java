package com.solberix.dashboard.api.bean.widget.dimension.chart.axis;

/**
 * Host stand-in: the BI platform's AxisLabelStyleBean, with only the members the plug-in calls.
 */
public class AxisLabelStyleBean {
}
