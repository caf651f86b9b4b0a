package com.solberix.utils;

import java.math.BigDecimal;

/**
 * Host stand-in: the BI platform's DataTransformUtils, with only the members the plug-in calls.
 */
public class DataTransformUtils {
    /**
     * NaN and infinite numbers become null; anything else is kept.
     */
    public static Object getNoNaNData(Object data) {
        if (data instanceof Double && (((Double) data).isNaN() || ((Double) data).isInfinite())) {
            return null;
        }
        if (data instanceof Float && (((Float) data).isNaN() || ((Float) data).isInfinite())) {
            return null;
        }
        return data;
    }

    /**
     * The display text of a value: numbers in plain notation, null as an empty text.
     */
    public static String formatData(Object data) {
        if (data == null) {
            return "";
        }
        if (data instanceof Number) {
            return new BigDecimal(data.toString()).stripTrailingZeros().toPlainString();
        }
        return data.toString();
    }
}
