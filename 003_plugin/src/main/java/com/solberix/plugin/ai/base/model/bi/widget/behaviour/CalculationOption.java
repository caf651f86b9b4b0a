/*
 * Repeat setting held by CalculateMetric, which starts it at DEFAULT.
 */
package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

public enum CalculationOption {

    /**
     * 重复
     */
    REPEAT,

    /**
     * 默认
     */
    DEFAULT,

    /**
     * 不重复
     */
    NO_REPEAT

}
