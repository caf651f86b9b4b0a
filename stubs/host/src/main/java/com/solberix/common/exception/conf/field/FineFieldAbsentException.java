package com.solberix.common.exception.conf.field;

/**
 * Host stand-in: the BI platform's FineFieldAbsentException, with only the members the plug-in calls.
 */
public class FineFieldAbsentException extends RuntimeException {
    public FineFieldAbsentException() {
    }

    public FineFieldAbsentException(String message) {
        super(message);
    }
}
