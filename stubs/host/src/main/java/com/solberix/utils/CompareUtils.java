package com.solberix.utils;

import java.util.Objects;

/**
 * Host stand-in: the BI platform's CompareUtils, with only the members the plug-in calls.
 */
public class CompareUtils {
    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean isEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
