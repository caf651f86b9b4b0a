package com.fr.stable;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's StableUtils, with only the members the plug-in calls.
 */
public class StableUtils {

    /**
     * Splits at every occurrence of the literal separator (not a regular expression); null gives
     * an empty array.
     */
    public static String[] splitString(String value, String separator) {
        if (value == null) {
            return new String[0];
        }
        if (separator == null || separator.isEmpty()) {
            return new String[]{value};
        }
        List<String> parts = new ArrayList<>();
        int from = 0;
        int index;
        while ((index = value.indexOf(separator, from)) >= 0) {
            parts.add(value.substring(from, index));
            from = index + separator.length();
        }
        parts.add(value.substring(from));
        return parts.toArray(new String[0]);
    }
}
