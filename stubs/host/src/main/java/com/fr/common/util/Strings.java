package com.fr.common.util;

import java.util.Collection;

/**
 * Host stand-in: the BI platform's Strings, with only the members the plug-in calls.
 */
public class Strings {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Joins the values' texts with the separator, in the collection's order.
     */
    public static String join(String separator, Collection<?> values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
