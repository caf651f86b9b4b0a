package com.solberix.plugin.conversation.model.bi.widget.base;

/**
 * @Description 在BI中对GroupBy的汇总方式进行设置，选择不汇总表示不需要总计
 **/
public enum SummationType {
    /**
     * 汇总方式
     */
    // 无
    NONE,
    // 自动
    AUTO,
    // 求和
    SUM,
    // 平均
    AVERAGE,
    // 最大
    MAX,
    // 最小
    MIN,
    //  中位数
    MEDIAN,
    //  方差
    VARIANCE,
    //  标准差
    STANDARD_DEVIATION,
    // 不汇总
    HIDE;
}
