package com.solberix.data.fusion.impl.helper;

/**
 * Host stand-in: the BI platform's EngineHelper, with only the members the plug-in calls.
 */
public class EngineHelper {

    /**
     * The engine type name, trimmed; blank gives null.
     */
    public static String getEngineType(String engineType) {
        if (engineType == null || engineType.trim().isEmpty()) {
            return null;
        }
        return engineType.trim();
    }
}
