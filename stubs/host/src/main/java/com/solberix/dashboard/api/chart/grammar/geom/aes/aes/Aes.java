package com.solberix.dashboard.api.chart.grammar.geom.aes.aes;

/**
 * Host stand-in: the BI platform's Aes, with only the members the plug-in calls.
 */
public class Aes {
}
