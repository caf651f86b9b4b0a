/*
 * Unchecked exception for an unexpected query, carrying only a message.
 */
package com.solberix.plugin.chat.dashboard.exception;

public class UnexpectedQueryException extends RuntimeException {
    public UnexpectedQueryException(String message) {
        super(message);
    }
}
