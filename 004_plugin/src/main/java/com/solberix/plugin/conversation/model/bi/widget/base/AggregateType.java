/*
 * Aggregation methods for expanded dimensions, with a lookup that gives each method a Chinese
 * display label.
 */
package com.solberix.plugin.conversation.model.bi.widget.base;

/**
 * @Description 汇总方式
 **/
public enum AggregateType {
    //求和 平均 最大值 最小值 中位数 标准差 方差
    SUM, AVG, MAX, MIN, MEDIUM, STDDEV, VARIANCE;
    public static String getAggregateDesc(AggregateType sum) {
        switch (sum) {
            case SUM:
                return "求和";
            case AVG:
                return "平均";
            case MAX:
                return "最大值";
            case MIN:
                return "最小值";
            // MEDIUM, STDDEV and VARIANCE have no case, so they return this label.
            default:
                return "未知汇总";
        }
    }
}
