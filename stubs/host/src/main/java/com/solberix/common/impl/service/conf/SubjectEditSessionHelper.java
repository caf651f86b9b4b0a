package com.solberix.common.impl.service.conf;

/**
 * Host stand-in: the BI platform's SubjectEditSessionHelper, with only the members the plug-in calls.
 */
public class SubjectEditSessionHelper {
    /**
     * Checks that the edit session is still valid and makes it the current one. The stand-in host
     * keeps no edit sessions of its own, so every session passes.
     */
    public static void checkValidAndEnterSession(String sessionId) {
    }

    public static void checkValidAndEnterSession(String subjectId, String sessionId) {
    }
}
