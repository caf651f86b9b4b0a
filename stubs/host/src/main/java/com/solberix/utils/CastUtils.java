package com.solberix.utils;

import java.math.BigDecimal;

/**
 * Host stand-in: the BI platform's CastUtils, with only the members the plug-in calls.
 */
public class CastUtils {
    /**
     * A number's int value, or a text parsed as a number; anything else is 0.
     */
    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return new BigDecimal(value.toString().trim()).intValue();
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
