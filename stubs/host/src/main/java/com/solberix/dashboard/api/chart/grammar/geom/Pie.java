package com.solberix.dashboard.api.chart.grammar.geom;

/**
 * Host stand-in: the BI platform's Pie, with only the members the plug-in calls.
 */
public class Pie extends Geom {
}
