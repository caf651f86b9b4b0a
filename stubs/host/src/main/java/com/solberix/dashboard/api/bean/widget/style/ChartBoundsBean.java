package com.solberix.dashboard.api.bean.widget.style;

/**
 * Host stand-in: the BI platform's ChartBoundsBean, with only the members the plug-in calls.
 */
public class ChartBoundsBean {
}
