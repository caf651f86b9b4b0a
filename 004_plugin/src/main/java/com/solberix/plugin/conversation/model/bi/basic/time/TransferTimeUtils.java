/*
 * Converts date function names into TimeType values and checks whether a name is one of the nine
 * supported functions. Conversion throws for an unsupported name, so callers can use the check
 * first to decide whether a name should be converted.
 */
package com.solberix.plugin.conversation.model.bi.basic.time;

import com.solberix.plugin.conversation.model.bi.basic.TimeType;

public class TransferTimeUtils {

    public static TimeType transferTimeType(String functionName) {
        // Matching is case-insensitive, so "yearMonth" upper-cases to "YEARMONTH" and yields
        // YEAR_MONTH. An unknown name throws RuntimeException, and a null name throws
        // NullPointerException from toUpperCase.
        switch (functionName.toUpperCase()) {
            case "YEAR":
                return TimeType.YEAR;
            case "QUARTER":
                return TimeType.QUARTER;
            case "MONTH":
                return TimeType.MONTH;
            case "WEEK":
                return TimeType.WEEK;
            case "DAY":
                return TimeType.DAY;
            case "YEARMONTH":
                return TimeType.YEAR_MONTH;
            case "YMD":
                return TimeType.YEAR_MONTH_DAY;
            case "YEARQUARTER":
                return TimeType.YEAR_QUARTER;
            case "YEARWEEK":
                return TimeType.YEAR_WEEK;
            default:
                throw new RuntimeException("不支持的时间类型");
        }
    }

    /**
     * This check is case-sensitive and returns false for null. So "year" gives false here even
     * though transferTimeType converts it to YEAR.
     */
    public static boolean isTimeTransferred(String functionName) {
        return "YEAR".equals(functionName) || "MONTH".equals(functionName)
                || "DAY".equals(functionName)
                || "QUARTER".equals(functionName)
                || "WEEK".equals(functionName)
                || "YEARMONTH".equals(functionName)
                || "YMD".equals(functionName)
                || "YEARQUARTER".equals(functionName)
                || "YEARWEEK".equals(functionName);
    }
}
