package com.solberix.common.exception.conf;

/**
 * Host stand-in: the BI platform's FineNoAuthException, with only the members the plug-in calls.
 */
public class FineNoAuthException extends RuntimeException {
}
