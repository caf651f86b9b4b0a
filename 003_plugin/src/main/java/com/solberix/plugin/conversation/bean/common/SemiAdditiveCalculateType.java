/*
 * Lists the ways a semi-additive value is aggregated, each carrying a fixed integer code.
 */
package com.solberix.plugin.conversation.bean.common;

/**
 * 计算类型
 *
 */
public enum SemiAdditiveCalculateType {
    /**
     * 最大
     */
    MAX(1),
    /**
     * 最小
     */
    MIN(2);

    private final int value;

    SemiAdditiveCalculateType(final int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }
}
