package com.solberix.dashboard.api.chart.grammar.geom.aes.aes.color;

/**
 * Host stand-in: the BI platform's ColorAes, with only the members the plug-in calls.
 */
public class ColorAes {
}
