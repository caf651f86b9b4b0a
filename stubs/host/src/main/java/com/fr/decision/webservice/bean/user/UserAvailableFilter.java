package com.fr.decision.webservice.bean.user;

/**
 * Host stand-in: the BI platform's UserAvailableFilter, with only the members the plug-in calls.
 */
public enum UserAvailableFilter {
    /**
     * Enabled and disabled users alike.
     */
    ALL
}
