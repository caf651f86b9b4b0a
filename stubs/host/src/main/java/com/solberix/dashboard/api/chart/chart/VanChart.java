package com.solberix.dashboard.api.chart.chart;

/**
 * Host stand-in: the BI platform's VanChart, with only the members the plug-in calls.
 */
public class VanChart {
}
