/*
 * Enumerates time granularities and maps each one to its Chinese unit label.
 */
package com.solberix.plugin.conversation.model.bi.basic;

public enum TimeType {
    YEAR, YEAR_MONTH, MONTH, DAY, QUARTER, YEAR_QUARTER, WEEK, YEAR_WEEK, YEAR_MONTH_DAY;

    /**
     * Gives the display unit, so YEAR_MONTH yields "年月". A null argument throws
     * NullPointerException at the switch. Every current constant has a case, so null comes back
     * only for a constant added without one.
     */
    public static String getTimeStr(TimeType timeType) {
        switch (timeType) {
            case YEAR:
                return "年";
            case DAY:
                return "日";
            case WEEK:
                return "周";
            case MONTH:
                return "月";
            case QUARTER:
                return "季度";
            case YEAR_WEEK:
                return "年周";
            case YEAR_MONTH:
                return "年月";
            case YEAR_QUARTER:
                return "年季度";
            case YEAR_MONTH_DAY:
                return "年月日";
            default:
                return null;
        }
    }
}
