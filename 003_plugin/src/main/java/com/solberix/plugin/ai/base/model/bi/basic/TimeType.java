/*
 * Lists time units and unit combinations, from year down to second, and turns each into a
 * localized label. getTimeStr maps a constant to a fixed text key and asks the international
 * provider from ProviderFactory for that key's text in the given locale.
 */
package com.solberix.plugin.ai.base.model.bi.basic;

import com.solberix.common.api.provider.ProviderFactory;

import java.util.Locale;

public enum TimeType {
    /**
     * 年
     */
    YEAR,

    /**
     * 年月
     */
    YEAR_MONTH,

    /**
     * 月
     */
    MONTH,

    /**
     * 日
     */
    DAY,

    /**
     * 季度
     */
    QUARTER,

    /**
     * 年季
     */
    YEAR_QUARTER,

    /**
     * 每周
     */
    WEEK,

    /**
     * 年周
     */
    YEAR_WEEK,

    /**
     * 年月日
     */
    YEAR_MONTH_DAY,

    /**
     * 小时
     */
    HOUR,

    /**
     * 天小时
     */
    YEAR_MONTH_DAY_HOUR,

    /**
     * 分钟
     */
    MINUTE,

    /**
     * 天小时分钟
     */
    YEAR_MONTH_DAY_HOUR_MINUTE,

    /**
     * 秒
     */
    SECOND,

    /**
     * 天小时分钟秒
     */
    YEAR_MONTH_DAY_HOUR_MINUTE_SECOND;

    /**
     * Keys come from two families, BI-Basic_ for the plain calendar units and Fine-Plugin-ChatBI_
     * for year-week and clock units, and do not always mirror constant names: YEAR_MONTH_DAY reads
     * BI-Basic_YMD_Date and YEAR_MONTH_DAY_HOUR reads Fine-Plugin-ChatBI_Day_Hour. For example,
     * getTimeStr(YEAR_QUARTER, locale) looks up BI-Basic_Year_Quarter.
     */
    public static String getTimeStr(TimeType timeType, Locale locale) {
        // A null timeType throws NullPointerException here, as switching on a null enum does.
        switch (timeType) {
            case YEAR:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "BI-Basic_Year");
            case DAY:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "BI-Basic_Date_Day");
            case WEEK:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "BI-Basic_Week");
            case MONTH:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "BI-Basic_Month");
            case QUARTER:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "BI-Basic_Quarter");
            case YEAR_WEEK:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Year_Week");
            case YEAR_MONTH:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "BI-Basic_Year_Month");
            case YEAR_QUARTER:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "BI-Basic_Year_Quarter");
            case YEAR_MONTH_DAY:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "BI-Basic_YMD_Date");
            case HOUR:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Hour");
            case YEAR_MONTH_DAY_HOUR:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Day_Hour");
            case MINUTE:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Minute");
            case YEAR_MONTH_DAY_HOUR_MINUTE:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Day_Hour_Minute");
            case SECOND:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Second");
            case YEAR_MONTH_DAY_HOUR_MINUTE_SECOND:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Day_Hour_Minute_Second");
        }
        // Reached only by a constant with no case; all fifteen current constants have one, so a
        // new constant needs a case or callers get null.
        return null;
    }
}
