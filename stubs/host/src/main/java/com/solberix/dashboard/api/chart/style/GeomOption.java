package com.solberix.dashboard.api.chart.style;

/**
 * Host stand-in: the BI platform's GeomOption, with only the members the plug-in calls.
 */
public class GeomOption {
}
