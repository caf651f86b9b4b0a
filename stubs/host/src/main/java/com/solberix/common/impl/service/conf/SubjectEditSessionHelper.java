package com.solberix.common.impl.service.conf;

/**
 * Host stand-in: the BI platform's SubjectEditSessionHelper, with only the members the plug-in calls.
 */
public class SubjectEditSessionHelper {
}
