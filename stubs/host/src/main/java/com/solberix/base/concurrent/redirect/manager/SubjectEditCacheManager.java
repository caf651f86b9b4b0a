package com.solberix.base.concurrent.redirect.manager;

/**
 * Host stand-in: the BI platform's SubjectEditCacheManager, with only the members the plug-in calls.
 * The stand-in host runs as a single node, so no subject-edit session is held on another node.
 */
public class SubjectEditCacheManager {

    private static final SubjectEditCacheManager INSTANCE = new SubjectEditCacheManager();

    public static SubjectEditCacheManager get() {
        return INSTANCE;
    }

    /**
     * Id of the cluster node that holds the subject-edit session; null when no other node holds it.
     */
    public String getTaskTarget(String sessionId) {
        return null;
    }
}
