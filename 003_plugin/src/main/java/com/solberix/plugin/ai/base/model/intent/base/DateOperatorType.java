/*
 * Five comparison operators: less than, at most, greater than, at least, equal.
 */
package com.solberix.plugin.ai.base.model.intent.base;

public enum DateOperatorType {
    /**
     * 小于
     */
    LT,
    /**
     * 小于等于
     */
    LE,
    /**
     * 大于
     */
    GT,
    /**
     * 大于等于
     */
    GE,
    EQ;
}
