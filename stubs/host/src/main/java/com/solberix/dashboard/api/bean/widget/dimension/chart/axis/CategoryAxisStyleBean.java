package com.solberix.dashboard.api.bean.widget.dimension.chart.axis;

/**
 * Host stand-in: the BI platform's CategoryAxisStyleBean, with only the members the plug-in calls.
 */
public class CategoryAxisStyleBean {
}
