/*
 * Groups two nested enums: dashboard colors and chart attribute slots.
 */
package com.solberix.plugin.conversation.model.bi.widget;

public class DashboardConstant {

    public enum Color {
        RED, GREEN, BLUE, WHITE
    }

    public enum ChartAttr {
        X, Y, Color, RADIUS, ANGLE, LABEL, TOOLTIPS, GRANULARITY
    }
}
