package com.solberix.common.exception;

/**
 * Host stand-in: the BI platform's FineEngineException, with only the members the plug-in calls.
 */
public class FineEngineException extends RuntimeException {
}
