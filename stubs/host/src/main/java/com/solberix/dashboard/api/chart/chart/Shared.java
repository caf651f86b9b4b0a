package com.solberix.dashboard.api.chart.chart;

/**
 * Host stand-in: the BI platform's Shared, with only the members the plug-in calls.
 */
public class Shared {
}
