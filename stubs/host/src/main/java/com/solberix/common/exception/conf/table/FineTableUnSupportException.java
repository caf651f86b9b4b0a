package com.solberix.common.exception.conf.table;

/**
 * Host stand-in: the BI platform's FineTableUnSupportException, with only the members the plug-in calls.
 */
public class FineTableUnSupportException extends RuntimeException {
    public FineTableUnSupportException() {
    }

    public FineTableUnSupportException(String message) {
        super(message);
    }
}
