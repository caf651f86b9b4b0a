package com.solberix.common.impl.service.simple;

/**
 * Host stand-in: the BI platform's SubjectSimpleSessionHelper, with only the members the plug-in calls.
 */
public class SubjectSimpleSessionHelper {

    /**
     * Opens the engine's edit session of a subject under the given id. The BI engine is not
     * rebuilt, so there is no session to open.
     */
    public static void openNewSubjectEditSession(String subjectId, String sessionId) {
    }
}
