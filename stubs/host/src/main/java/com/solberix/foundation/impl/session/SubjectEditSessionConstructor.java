package com.solberix.foundation.impl.session;

/**
 * Host stand-in: the BI platform's SubjectEditSessionConstructor, with only the members the plug-in calls.
 */
public class SubjectEditSessionConstructor {
}
