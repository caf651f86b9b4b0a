/*
 * Groups function-name strings into two nested holders: plain SQL-style names, and aggregate names
 * that append an _AGG suffix to the same stems. Callers read them as static constants; nothing
 * here is instantiated or computed.
 */
package com.solberix.plugin.conversation.constants;

public class BIFunctions {

    /**
     * 标准SQL函数
     */
    public static class STANDARD_FUNCTIONS {

        /**
         * SUM() 函数返回数值列的总和。
         */
        public static final String SUM = "SUM";

        /**
         * STDEV() 函数返回一个表达式的统计标准差。
         */
        public static final String STANDARD_DEVIATION = "STDEV";

        /**
         * AVG() 函数返回数值列的平均值。
         */
        public static final String AVG = "AVG";

        /**
         * MAX() 函数返回一列的最大值。
         */
        public static final String MAX = "MAX";

        /**
         * MIN() 函数返回一列的最小值。
         */
        public static final String MIN = "MIN";

        /**
         * COUNT() 函数返回匹配指定条件的行数。
         */
        public static final String COUNT = "COUNT";

        /**
         * MEDIAN() 功能返回数据组的中位数。
         */
        public static final String MEDIAN = "MEDIAN";

        /**
         * VAR() 函数返回表达式的数值方差
         */
        public static final String VARIANCE = "VAR";
    }

    /**
     * Each plain name above has a counterpart here with _AGG appended, so STDEV becomes STDEV_AGG
     * and VAR becomes VAR_AGG. COUNTD_AGG, for distinct counts, has no plain entry in
     * STANDARD_FUNCTIONS.
     */
    public static class AGG_FUNCTIONS {

        public static final String SUM = "SUM_AGG";

        public static final String STANDARD_DEVIATION = "STDEV_AGG";

        public static final String AVG = "AVG_AGG";

        public static final String COUNT = "COUNT_AGG";

        public static final String COUNT_DISTINCT = "COUNTD_AGG";

        public static final String MAX = "MAX_AGG";

        public static final String MEDIAN = "MEDIAN_AGG";

        public static final String MIN = "MIN_AGG";

        public static final String VARIANCE = "VAR_AGG";
    }
}
