package com.solberix.dashboard.api.chart.data;

/**
 * Host stand-in: the BI platform's VanDataModelProvider, with only the members the plug-in calls.
 */
public class VanDataModelProvider {
}
