package com.solberix.common.api.cell.db;

import java.util.UUID;

/**
 * Host stand-in: the BI platform's RandomUtils, with only the members the plug-in calls.
 */
public class RandomUtils {

    /**
     * A random UUID without dashes.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
