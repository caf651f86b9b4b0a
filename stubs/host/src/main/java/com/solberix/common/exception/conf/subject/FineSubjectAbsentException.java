package com.solberix.common.exception.conf.subject;

/**
 * Host stand-in: the BI platform's FineSubjectAbsentException, with only the members the plug-in calls.
 */
public class FineSubjectAbsentException extends RuntimeException {
}
