/*
 * Classifies integer field type codes into dimension, date, metric, calculated, counter and
 * data-center groups, with the transformed-to predicates folded into the broader ones.
 */
package com.solberix.plugin.conversation.util;

public class SchemaUtil {
    public static boolean isTransformedToDimension(int measureType) {
        return measureType == 98 || measureType == 99
                || measureType == 104 || measureType == 102;
    }

    public static boolean isTransformedToMetric(int measureType) {
        return measureType == 100 || measureType == 101
                || measureType == 106 || measureType == 107
                || measureType == 64;
    }

    public static boolean isTransformedToDate(int measureType) {
        return measureType == 103 || measureType == 105;
    }

    /**
     * Includes every code accepted by isTransformedToMetric. So 64 counts here as well as in
     * isCounter, and 97 is shared with isCalculate.
     */
    public static boolean isMetricOrCalculate(int measureType) {
        return measureType == 32 || isTransformedToMetric(measureType)
                || measureType == 97
                || measureType == 111 || measureType == 112
                || measureType == 115
                || measureType == 113 || measureType == 114;
    }

    public static boolean isCalculate(int measureType) {
        return measureType == 97;
    }

    /**
     * A code can satisfy several predicates: 108, 109 and 116 are both dimensions and data-center
     * fields, and 110 is both a date and a data-center field.
     */
    public static boolean isDimension(int measureType) {
        return measureType == 16 || isTransformedToDimension(measureType)
                || measureType == 108 || measureType == 109 || measureType == 116;
    }

    public static boolean isDate(int measureType) {
        return measureType == 48 || isTransformedToDate(measureType)
                || measureType == 110;
    }

    /**
     * Each code here also passes one of isDimension, isDate or isMetricOrCalculate.
     */
    public static boolean isDCField(int type) {
        return type == 108 || type == 110
                || type == 109 || type == 111
                || type == 112 || type == 115
                || type == 113 || type == 114
                || type == 116;
    }

    /**
     * Business-model (data-center) field codes; the same codes as isDCField.
     */
    public static boolean isBusinessModelField(int type) {
        return isDCField(type);
    }

    public static boolean isCounter(int measureType) {
        return measureType == 64;
    }
}
