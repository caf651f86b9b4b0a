package com.solberix.dashboard.api.bean.widget.chart;

/**
 * Host stand-in: the BI platform's FontStyleBean, with only the members the plug-in calls.
 */
public class FontStyleBean {
}
