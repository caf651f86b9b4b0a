package com.solberix.common.impl.helper.subject;

/**
 * Host stand-in: the BI platform's FineSubjectHelper, with only the members the plug-in calls.
 */
public class FineSubjectHelper {
}
