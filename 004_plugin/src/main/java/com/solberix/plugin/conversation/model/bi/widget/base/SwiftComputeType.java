/*
 * Lists the quick-calculation kinds and maps each one to a Chinese display label through a single
 * switch. The kinds are plain and grouped aggregates, ranks, shares, year-over-year and
 * period-over-period growth values and rates, and cumulative totals.
 */
package com.solberix.plugin.conversation.model.bi.widget.base;

/**
 * @Description 快速计算类型
 **/
public enum SwiftComputeType {
    /**
     * Plain aggregates; their labels are the same as those AggregateType gives SUM, AVG, MAX and
     * MIN.
     */
    AVG, SUM, MAX, MIN,
    GROUP_BY_AVG, GROUP_BY_SUM, GROUP_BY_MAX, GROUP_BY_MIN,
    /**
     * Ranks run ascending or descending, either over all rows or within a group.
     */
    ASC_RANK, DESC_RANK, GROUP_BY_ASC_RANK, GROUP_BY_DESC_RANK,
    PROPORTION, GROUP_BY_PROPORTION,
    /**
     * Year-over-year growth values come one per date granularity, and WEEKDAY is labelled by day.
     */
    YOY_GROWTH_YEAR, YOY_GROWTH_MONTH, YOY_GROWTH_QUARTER, YOY_GROWTH_WEEK, YOY_GROWTH_WEEKDAY,
    /**
     * Unlike the YOY and SYNC groups, MOM_GROWTH and MOM_RATE carry no granularity suffix.
     */
    MOM_GROWTH, YOY_RATE_YEAR, YOY_RATE_MONTH, YOY_RATE_QUARTER, YOY_RATE_WEEK, YOY_RATE_WEEKDAY,
    MOM_RATE, SYNC_YEAR, SYNC_MONTH, SYNC_QUARTER, SYNC_WEEK, SYNC_WEEKDAY,
    CIRCLE,
    CUMULATIVE;

    /**
     * Every constant has a case, so no current value reaches the default branch; a null argument
     * throws NullPointerException at the switch.
     */
    public static String getComputeStr(SwiftComputeType swiftComputeType) {
        switch (swiftComputeType) {
            case SUM:
                return "求和";
            case AVG:
                return "平均";
            case MAX:
                return "最大值";
            case MIN:
                return "最小值";
            case GROUP_BY_AVG:
            case GROUP_BY_SUM:
            case GROUP_BY_MAX:
            case GROUP_BY_MIN:
                // All four grouped aggregates return the same label that AggregateType returns for
                // methods it does not match.
                return "未知汇总";
            case ASC_RANK:
                return "升序排名";
            case DESC_RANK:
                return "降序排名";
            case GROUP_BY_ASC_RANK:
                return "组内升序排名";
            case GROUP_BY_DESC_RANK:
                return "组内降序排名";
            case PROPORTION:
                return "占比";
            case GROUP_BY_PROPORTION:
                return "组内占比";
            case YOY_GROWTH_YEAR:
                return "同比增长值-年";
            case YOY_GROWTH_MONTH:
                return "同比增长值-月";
            case YOY_GROWTH_QUARTER:
                return "同比增长值-季度";
            case YOY_GROWTH_WEEK:
                return "同比增长值-周";
            case YOY_GROWTH_WEEKDAY:
                return "同比增长值-日";
            case YOY_RATE_YEAR:
                return "同比增长率-年";
            case YOY_RATE_MONTH:
                return "同比增长率-月";
            case YOY_RATE_QUARTER:
                return "同比增长率-季度";
            case YOY_RATE_WEEK:
                return "同比增长率-周";
            case YOY_RATE_WEEKDAY:
                return "同比增长率-日";
            case MOM_GROWTH:
                return "环比增长值";
            case MOM_RATE:
                return "环比增长率";
            case SYNC_YEAR:
                return "同比增长-年";
            case SYNC_MONTH:
                return "同比增长-月";
            case SYNC_QUARTER:
                return "同比增长-季度";
            case SYNC_WEEK:
                return "同比增长-周";
            case SYNC_WEEKDAY:
                return "同比增长-日";
            case CIRCLE:
                return "环比";
            case CUMULATIVE:
                return "累计值";
            default:
                return "未知快速计算";
        }
    }
}
