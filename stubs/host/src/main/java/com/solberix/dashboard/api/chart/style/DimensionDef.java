package com.solberix.dashboard.api.chart.style;

/**
 * Host stand-in: the BI platform's DimensionDef, with only the members the plug-in calls.
 */
public class DimensionDef {
}
