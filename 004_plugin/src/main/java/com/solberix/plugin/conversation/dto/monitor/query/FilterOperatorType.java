package com.solberix.plugin.conversation.dto.monitor.query;

/**
 * Comparison that a monitor query filter applies between a column and its values.
 */
public enum FilterOperatorType {
    /**
     * 等于
     */
    EQUALS,
    /**
     * 不等于
     */
    NOT_EQUALS,
    /**
     * 包含
     */
    IN,
    /**
     * 不包含
     */
    NOT_IN,
    /**
     * 类似
     */
    CONTAINS,
    /**
     * 不类似
     */
    NOT_CONTAINS,
    /**
     * 为空
     */
    IS_NULL,
    /**
     * 不为空
     */
    IS_NOT_NULL
}
