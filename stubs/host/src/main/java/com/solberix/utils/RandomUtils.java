package com.solberix.utils;

import java.util.UUID;

/**
 * Host stand-in: the BI platform's RandomUtils, with only the members the plug-in calls.
 */
public class RandomUtils {
    /**
     * A random UUID as 32 hex digits, without dashes.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
