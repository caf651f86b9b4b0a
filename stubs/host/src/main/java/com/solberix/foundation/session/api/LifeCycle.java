package com.solberix.foundation.session.api;

/**
 * Host stand-in: the BI platform's LifeCycle, with only the members the plug-in calls.
 */
public enum LifeCycle {
    THREAD,
    BUSINESS,
    BUSINESS_PERMENANT
}
