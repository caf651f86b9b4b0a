package com.solberix.common.exception.platform;

/**
 * Host stand-in: the BI platform's FineAuthorityExecuteException, with only the members the plug-in calls.
 */
public class FineAuthorityExecuteException extends RuntimeException {
}
