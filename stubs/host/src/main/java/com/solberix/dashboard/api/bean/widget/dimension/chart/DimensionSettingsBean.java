package com.solberix.dashboard.api.bean.widget.dimension.chart;

/**
 * Host stand-in: the BI platform's DimensionSettingsBean, with only the members the plug-in calls.
 */
public class DimensionSettingsBean {
}
