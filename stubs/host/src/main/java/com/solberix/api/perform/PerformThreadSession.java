package com.solberix.api.perform;

/**
 * Host stand-in: the BI platform's PerformThreadSession, with only the members the plug-in calls.
 */
public class PerformThreadSession {
}
