/*
 * Lists the aggregation kinds a metric can use, turns each kind into a localized label, and parses
 * an aggregate-function name into a constant. getAggregateDesc goes from enum to display text
 * through the international provider's lookup for a locale. parseAggregateType goes from text to
 * enum and never returns null, because every unmatched path ends at SUM.
 */
package com.solberix.plugin.ai.base.model.bi.widget.base;

import com.solberix.common.api.provider.ProviderFactory;

import java.util.Locale;

public enum AggregateType {
    /**
     * 总和
     */
    SUM,

    /**
     * 平均值
     */
    AVG,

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
    MEDIUM,

    /**
     * 标准差
     */
    STDDEV,

    /**
     * 方差
     */
    VARIANCE,

    /**
     * 日均值
     */
    DAY_AVG;

    public static String getAggregateDesc(AggregateType aggregateType, Locale locale) {
        // Each constant selects its own resource key, and the text comes from the provider for the
        // given locale. A null aggregateType throws NullPointerException at this switch, because a
        // Java switch on an enum reads its ordinal.
        switch (aggregateType) {
            case SUM:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Aggregate_Sum");
            case AVG:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Aggregate_Avg");
            case MAX:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Aggregate_Max");
            case MIN:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Aggregate_Min");
            case MEDIUM:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Aggregate_Medium");
            case STDDEV:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Aggregate_Std_Dev");
            case VARIANCE:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Aggregate_Variance");
            case DAY_AVG:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Aggregate_Day_Avg");
            // All eight constants have their own case, so this fallback key is reached only if a
            // constant is added without a matching case.
            default:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Aggregate_Unknown");
        }
    }

    /**
     * 将字符串转换为AggregateType枚举值
     *
     * @param aggregateFunction 字符串形式的聚合函数类型
     * @return AggregateType枚举值
     */
    public static AggregateType parseAggregateType(String aggregateFunction) {
        if (aggregateFunction == null) {
            return SUM; // 默认返回SUM
        }

        // Matching is exact and case-sensitive, so "avg" or "Avg" falls through to SUM. The text
        // MEDIAN maps to MEDIUM, while the text MEDIUM is not a case and also yields SUM.
        switch (aggregateFunction) {
            case "SUM":
                return SUM;
            case "AVG":
                return AVG;
            case "STDDEV":
                return STDDEV;
            case "MEDIAN":
                return MEDIUM;
            case "VARIANCE":
                return VARIANCE;
            case "MAX":
                return MAX;
            case "MIN":
                return MIN;
            case "DAY_AVG":
                return DAY_AVG;
            // 对于不支持的类型，默认返回SUM
            default:
                return SUM;
        }
    }
}
