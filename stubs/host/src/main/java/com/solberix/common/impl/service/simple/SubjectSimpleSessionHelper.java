package com.solberix.common.impl.service.simple;

/**
 * Host stand-in: the BI platform's SubjectSimpleSessionHelper, with only the members the plug-in calls.
 */
public class SubjectSimpleSessionHelper {
}
