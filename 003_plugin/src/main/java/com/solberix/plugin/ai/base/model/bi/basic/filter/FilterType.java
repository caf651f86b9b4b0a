package com.solberix.plugin.ai.base.model.bi.basic.filter;

/**
 * Comparison a UnaryFilter applies to its column. In JSON it is read by constant name, e.g.
 * "EQUAL".
 */
public enum FilterType {
    /**
     * 等于
     */
    EQUAL,
    /**
     * 不等于
     */
    NOT_EQUAL,
    /**
     * 大于
     */
    GREATER,
    /**
     * 大于或等于
     */
    GREATER_EQUAL,
    /**
     * 开始于
     */
    START_WITH,
    /**
     * 结束于
     */
    END_WITH,
    /**
     * 不开始于
     */
    NOT_START_WITH,
    /**
     * 不结束于
     */
    NOT_END_WITH,
    /**
     * 包含于
     */
    CONTAIN,
    /**
     * 不包含于
     */
    NOT_CONTAIN,
    /**
     * 为空
     */
    IS_NULL,
    /**
     * 不为空
     */
    NOT_NULL
}
