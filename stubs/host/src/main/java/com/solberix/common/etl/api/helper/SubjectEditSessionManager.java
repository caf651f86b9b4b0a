package com.solberix.common.etl.api.helper;

/**
 * Host stand-in: the BI platform's SubjectEditSessionManager, with only the members the plug-in calls.
 */
public class SubjectEditSessionManager {
}
