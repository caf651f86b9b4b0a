package com.solberix.dashboard.api.chart.grammar.geom;

/**
 * Host stand-in: the BI platform's Point, with only the members the plug-in calls.
 */
public class Point extends Geom {
}
