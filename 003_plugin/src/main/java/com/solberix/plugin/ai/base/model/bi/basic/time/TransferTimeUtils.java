/*
 * Maps the names of time-bucketing functions to TimeType constants. transferTimeType accepts nine
 * names in any letter case and throws for any other name. isTimeTransferred tests the same nine
 * names but only in upper case, and returns false instead of throwing.
 */
package com.solberix.plugin.ai.base.model.bi.basic.time;

import com.solberix.plugin.ai.base.model.bi.basic.TimeType;

public class TransferTimeUtils {
    /**
     * 函数得时间类型转化
     */
    public static TimeType transferTimeType(String functionName) {
        // Upper-casing makes the match ignore case, so "ymd" and "Ymd" both give YEAR_MONTH_DAY. A
        // null name throws NullPointerException here, before any case is tried.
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
     * 是否是转化得时间
     */
    public static boolean isTimeTransferred(String functionName) {
        // Unlike transferTimeType, this check is case-sensitive and takes null without throwing:
        // null and "year" both give false, even though transferTimeType accepts "year".
        return "YEAR".equals(functionName) ||
               "MONTH".equals(functionName) ||
               "DAY".equals(functionName) ||
               "QUARTER".equals(functionName) ||
               "WEEK".equals(functionName) ||
               "YEARMONTH".equals(functionName) ||
               "YMD".equals(functionName) ||
               "YEARQUARTER".equals(functionName) ||
               "YEARWEEK".equals(functionName);

    }
}
