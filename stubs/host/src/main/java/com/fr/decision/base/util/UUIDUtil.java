package com.fr.decision.base.util;

import java.util.UUID;

/**
 * Host stand-in: the BI platform's UUIDUtil, with only the members the plug-in calls.
 */
public class UUIDUtil {
    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
