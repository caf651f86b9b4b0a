package com.fr.decision.webservice.annotation;

/**
 * Host stand-in: the BI platform's VisitReferStrategy, with only the members the plug-in calls.
 */
public enum VisitReferStrategy {
    /**
     * Every listed refer must be granted.
     */
    AND,
    /**
     * One listed refer is enough.
     */
    OR
}
