/*
 * Chart kinds: tables, KPI, line, column, pie and point charts.
 */
package com.solberix.plugin.conversation.type;

public enum ChartType {
    GROUP_TABLE,
    KPI,
    SERIES_LINE,
    SLICE_LINE,
    SERIES_COLUMN,
    SLICE_COLUMN,
    PIE,
    POINT,
    DETAIL_TABLE,
    ;

}
