package com.solberix.dashboard.api.chart.format;

/**
 * Host stand-in: the BI platform's FormatDef, with only the members the plug-in calls.
 */
public class FormatDef {
}
