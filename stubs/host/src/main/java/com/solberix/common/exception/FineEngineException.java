package com.solberix.common.exception;

/**
 * Host stand-in: the BI platform's FineEngineException, with only the members the plug-in calls.
 */
public class FineEngineException extends RuntimeException {
    public FineEngineException() {
    }

    public FineEngineException(String message) {
        super(message);
    }

    public FineEngineException(Throwable cause) {
        super(cause);
    }
}
