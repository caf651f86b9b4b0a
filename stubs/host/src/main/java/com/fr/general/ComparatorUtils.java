package com.fr.general;

import java.util.Objects;

/**
 * Host stand-in: the BI platform's ComparatorUtils, with only the members the plug-in calls.
 */
public class ComparatorUtils {

    public static boolean equals(Object left, Object right) {
        return Objects.equals(left, right);
    }
}
