package com.solberix.foundation.session.api.exception;

/**
 * Host stand-in: the BI platform's SessionInvalidException, with only the members the plug-in calls.
 */
public class SessionInvalidException extends RuntimeException {
}
