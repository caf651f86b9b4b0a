package com.solberix.plugin.ai.base.model.bi.widget;

/**
 * Holds only nested enums and no state.
 */
public class DashboardConstant {

    public enum Color {
        /**
         * Red
         */
        RED,
        /**
         * Green
         */
        GREEN,
        /**
         * Blue
         */
        BLUE,
        /**
         * White
         */
        WHITE
    }

    /**
     * Color is mixed case unlike the other constants. Enum.valueOf matches exactly, so use it as
     * written.
     */
    public enum ChartAttr {
        /**
         * X axis
         */
        X,
        /**
         * Y axis
         */
        Y,
        /**
         * Color axis
         */
        Color,
        /**
         * Radius axis
         */
        RADIUS,
        /**
         * Angle axis
         */
        ANGLE,
        /**
         * Label axis
         */
        LABEL,
        /**
         * Tooltips axis
         */
        TOOLTIPS,
        /**
         * Granularity axis
         */
        GRANULARITY
    }
}
