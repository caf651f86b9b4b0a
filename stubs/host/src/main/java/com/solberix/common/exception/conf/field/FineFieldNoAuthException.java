package com.solberix.common.exception.conf.field;

/**
 * Host stand-in: the BI platform's FineFieldNoAuthException, with only the members the plug-in calls.
 */
public class FineFieldNoAuthException extends RuntimeException {
}
