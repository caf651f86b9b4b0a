/*
 * Three boost levels for search: high, normal and low.
 */
package com.solberix.plugin.chat.dashboard.es.search;

public enum SearchBoost {
    /**
     * 高
     */
    HIGH,
    /**
     * 普通
     */
    NORMAL,
    /**
     * 低
     */
    LOW
}
