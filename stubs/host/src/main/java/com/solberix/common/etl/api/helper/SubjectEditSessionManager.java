package com.solberix.common.etl.api.helper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the BI platform's SubjectEditSessionManager, with only the members the plug-in calls.
 */
public class SubjectEditSessionManager {
    private static final Set<String> SESSION_IDS = ConcurrentHashMap.newKeySet();

    /**
     * Records an edit session id as open.
     */
    public static void registerSessionId(String sessionId) {
        SESSION_IDS.add(sessionId);
    }
}
