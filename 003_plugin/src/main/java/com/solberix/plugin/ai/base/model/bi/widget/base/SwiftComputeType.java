package com.solberix.plugin.ai.base.model.bi.widget.base;

/**
 * Plain constants compute over the whole result, while GROUP_BY_ ones compute within each group.
 * The YOY_GROWTH_, YOY_RATE_ and SYNC_ families each have five period variants; MOM_GROWTH and
 * MOM_RATE have none. The _WEEKDAY suffix is documented as by-day.
 */
public enum SwiftComputeType {
    /**
     * 直接求平均
     */
    AVG,
    /**
     * 直接求和
     */
    SUM,
    /**
     * 直接求最大
     */
    MAX,
    /**
     * 直接求最小
     */
    MIN,
    /**
     * 分组计算:分组求平均
     */
    GROUP_BY_AVG,
    /**
     * 分组计算:分组求和
     */
    GROUP_BY_SUM,
    /**
     * 分组计算:分组求最大
     */
    GROUP_BY_MAX,
    /**
     * 分组计算:分组求最小
     */
    GROUP_BY_MIN,
    /**
     * 直接升序排名
     */
    ASC_RANK,
    /**
     * 直接降序排名
     */
    DESC_RANK,
    /**
     * 分组计算:分组升序排名
     */
    GROUP_BY_ASC_RANK,
    /**
     * 分组计算:分组降序排名
     */
    GROUP_BY_DESC_RANK,
    /**
     * 直接占比
     */
    PROPORTION,
    /**
     * 分组计算:分组占比
     */
    GROUP_BY_PROPORTION,
    /**
     * 直接同比增长:按年
     */
    YOY_GROWTH_YEAR,
    /**
     * 直接同比增长:按月
     */
    YOY_GROWTH_MONTH,
    /**
     * 直接同比增长:按季度
     */
    YOY_GROWTH_QUARTER,
    /**
     * 直接同比增长:按周
     */
    YOY_GROWTH_WEEK,
    /**
     * 直接同比增长:按天
     */
    YOY_GROWTH_WEEKDAY,
    /**
     * 直接环比增长
     */
    MOM_GROWTH,
    /**
     * 直接同比增长率:按年
     */
    YOY_RATE_YEAR,
    /**
     * 直接同比增长率:按月
     */
    YOY_RATE_MONTH,
    /**
     * 直接同比增长率:按季度
     */
    YOY_RATE_QUARTER,
    /**
     * 直接同比增长率:按周
     */
    YOY_RATE_WEEK,
    /**
     * 直接同比增长率:按天
     */
    YOY_RATE_WEEKDAY,
    /**
     * 直接环比增长率
     */
    MOM_RATE,
    /**
     * 直接同期比:按年
     */
    SYNC_YEAR,
    /**
     * 直接同期比:按月
     */
    SYNC_MONTH,
    /**
     * 直接同期比:按季度
     */
    SYNC_QUARTER,
    /**
     * 直接同期比:按周
     */
    SYNC_WEEK,
    /**
     * 直接同期比:按天
     */
    SYNC_WEEKDAY,
    /**
     * 循环
     */
    CIRCLE,
    /**
     * 累加
     */
    CUMULATIVE
}
