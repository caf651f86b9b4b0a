/*
 * Unchecked exception that wraps an underlying cause under a fixed message, keeping the cause for
 * stack traces.
 */
package com.solberix.plugin.conversation.exception;

public class DataCenterDashboardEsNotReadyException extends RuntimeException{
    public DataCenterDashboardEsNotReadyException(Throwable e) {
        super("Failed to add dashboard data. ", e);
    }
}
