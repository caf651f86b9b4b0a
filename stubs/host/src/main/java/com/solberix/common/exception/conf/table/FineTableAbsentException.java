package com.solberix.common.exception.conf.table;

/**
 * Host stand-in: the BI platform's FineTableAbsentException, with only the members the plug-in calls.
 */
public class FineTableAbsentException extends RuntimeException {
    public FineTableAbsentException() {
    }

    public FineTableAbsentException(String message) {
        super(message);
    }
}
