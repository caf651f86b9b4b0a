package com.solberix.dashboard.api.chart.style;

/**
 * Host stand-in: the BI platform's BorderStyle, with only the members the plug-in calls.
 */
public enum BorderStyle {
    DASHED
}
