/*
 * Names the derived calculations a query can apply to a measure: year-over-year and
 * month-over-month comparisons, correlation, shares, running totals and rankings. isRankType
 * groups the two ranking directions. getCalcTypeDesc turns a constant into a display label, either
 * through the international provider for a given locale or, in the deprecated overload, from fixed
 * Chinese text.
 */
package com.solberix.plugin.ai.base.model.intent.base;

import com.solberix.common.api.provider.ProviderFactory;

import java.util.Locale;

public enum CalcType {

    /**
     * 同比增长率 (Year-over-Year Growth Rate)
     */
    YOY_RATE,

    /**
     * 同比增长额 (Year-over-Year Growth Amount)
     */
    YOY_GROWTH,

    /**
     * 同比值 (Year-over-Year Value)
     */
    YOY_VALUE,

    /**
     * 环比增长率 (Month-over-Month Growth Rate)
     */
    MOM_RATE,

    /**
     * 环比增长额 (Month-over-Month Growth Amount)
     */
    MOM_GROWTH,

    /**
     * 环比值 (Month-over-Month Value)
     */
    MOM_VALUE,

    /**
     * 相关性 (Correlation)
     */
    CORRELATION,

    /**
     * 总计百分比 (Total Percentage)
     */
    PROPORTION,

    /**
     * 组内百分比 (Group-wise Percentage)
     */
    GROUP_BY_PROPORTION,

    /**
     * 累计值 (Accumulated Value)
     */
    ACCUMULATE,

    /**
     * 排名（按照降序排列 从大到小排名）
     */
    RANK,
    /**
     * 排名（按照升序排列 从小到大排名）
     */
    RANK_ASC;

    /**
     * True only for RANK (descending) and RANK_ASC (ascending), so callers can handle both ranking
     * directions the same way.
     */
    public boolean isRankType() {
        return this == RANK || this == RANK_ASC;
    }

    /**
     * Each constant reads the resource key formed by Fine-Plugin-ChatBI_Cal_ plus its name. A new
     * constant needs its own case here and a matching key, or it falls through to the unknown
     * label.
     */
    public static String getCalcTypeDesc(CalcType calcType, Locale locale) {
        switch (calcType) {
            case YOY_RATE:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_YOY_RATE");
            case YOY_GROWTH:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_YOY_GROWTH");
            case YOY_VALUE:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_YOY_VALUE");
            case MOM_RATE:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_MOM_RATE");
            case MOM_GROWTH:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_MOM_GROWTH");
            case MOM_VALUE:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_MOM_VALUE");
            case CORRELATION:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_CORRELATION");
            case PROPORTION:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_PROPORTION");
            case GROUP_BY_PROPORTION:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_GROUP_BY_PROPORTION");
            case ACCUMULATE:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_ACCUMULATE");
            case RANK:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_RANK");
            case RANK_ASC:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_RANK_ASC");
            // Reached only by a constant without its own case; it returns the generic
            // unknown-calculation text instead of throwing.
            default:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Cal_Unknown");
        }
    }

    /**
     * Ignores locale and returns fixed Chinese labels; any constant without a case drops out of
     * the switch to the unknown label at the end.
     */
    @Deprecated
    public static String getCalcTypeDesc(CalcType calcType) {
        switch (calcType) {
            case YOY_RATE:
                return "同比增长率";
            case YOY_GROWTH:
                return "同比增长";
            case YOY_VALUE:
                return "同比值";
            case MOM_RATE:
                return "环比率";
            case MOM_GROWTH:
                return "环比增长";
            case MOM_VALUE:
                return "环比值";
            case CORRELATION:
                return "相关性";
            case PROPORTION:
                return "占比";
            case GROUP_BY_PROPORTION:
                return "分组占比";
            case ACCUMULATE:
                return "累计值";
            case RANK:
                return "排名";
            case RANK_ASC:
                return "倒数排名";
        }
        // Shared fallback placed after the switch, because this switch has no default branch.
        return "未知计算类型";
    }

}
