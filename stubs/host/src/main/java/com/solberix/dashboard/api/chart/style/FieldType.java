package com.solberix.dashboard.api.chart.style;

/**
 * Host stand-in: the BI platform's FieldType, with only the members the plug-in calls.
 */
public enum FieldType {
    DIMENSION,
    MEASURE
}
