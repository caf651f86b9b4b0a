package com.solberix.dashboard.api.chart.grammar.geom;

/**
 * Host stand-in: the BI platform's Interval, with only the members the plug-in calls.
 */
public class Interval extends Geom {
}
