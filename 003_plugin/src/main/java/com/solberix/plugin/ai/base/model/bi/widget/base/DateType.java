/*
 * Four calendar granularities; declaration order year, month, quarter, week fixes their ordinals.
 */
package com.solberix.plugin.ai.base.model.bi.widget.base;

public enum DateType {

    /**
     * Year
     */
    YEAR,
    /**
     * Month
     */
    MONTH,
    /**
     * Quarter
     */
    QUARTER,
    /**
     * Week
     */
    WEEK
}
