package com.solberix.cbb.utils;

import java.util.Objects;

/**
 * Host stand-in: the BI platform's CompareUtils, with only the members the plug-in calls.
 */
public class CompareUtils {

    public static boolean isEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
