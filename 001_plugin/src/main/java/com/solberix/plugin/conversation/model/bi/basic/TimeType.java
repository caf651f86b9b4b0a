/*
 * Lists the time granularities a BI field can use and turns each into a localized display label.
 */
package com.solberix.plugin.conversation.model.bi.basic;

import com.solberix.common.api.provider.ProviderFactory;

public enum TimeType {

    // 年、年月、月、日、季度、年季度、周、年周、年月日
    YEAR, YEAR_MONTH, MONTH, DAY, QUARTER, YEAR_QUARTER, WEEK, YEAR_WEEK, YEAR_MONTH_DAY;

    /**
     * @param timeType 时间类型
     * @return 时间类型的名称
     */
    public static String getTimeStr(TimeType timeType) {
        // Each of the nine constants has a case that fetches its label from the international
        // provider by a fixed key; for example, MONTH looks up "BI-Basic_Month". Switching on a
        // null argument throws NullPointerException.
        switch (timeType) {
            case YEAR:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Basic_Year");
            case DAY:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Basic_Date_Day");
            case WEEK:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Basic_Week");
            case MONTH:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Basic_Month");
            case QUARTER:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Basic_Quarter");
            case YEAR_WEEK:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Year_Week");
            case YEAR_MONTH:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Basic_Year_Month");
            case YEAR_QUARTER:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Basic_Year_Quarter");
            case YEAR_MONTH_DAY:
                return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Basic_YMD_Date");
        }
        // Reached only by a constant that has no case above, which none of the current nine are;
        // callers then get null.
        return null;
    }
}
