package com.solberix.plugin.ai.base.model.bi.widget.base;

/**
 * NONE and HIDE are distinct constants. CalculateMetric starts at HIDE, not NONE.
 */
public enum  SummationType {

    /**
     * 不展示求和
     */
    NONE,

    /**
     * 根据指标的聚合类型自动求和方式
     */
    AUTO,

    /**
     * 求和
     */
    SUM,

    /**
     * 平均值
     */
    AVERAGE,

    /**
     * 最大值
     */
    MAX,

    /**
     * 最小值
     */
    MIN,

    /**
     * 中位数
     */
    MEDIAN,

    /**
     * 方差
     */
    VARIANCE,

    /**
     * 标准方差
     */
    STANDARD_DEVIATION,

    /**
     * 隐藏
     */
    HIDE
}
