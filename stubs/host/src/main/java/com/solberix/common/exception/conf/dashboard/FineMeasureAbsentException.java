package com.solberix.common.exception.conf.dashboard;

/**
 * Host stand-in: the BI platform's FineMeasureAbsentException, with only the members the plug-in calls.
 */
public class FineMeasureAbsentException extends RuntimeException {
}
