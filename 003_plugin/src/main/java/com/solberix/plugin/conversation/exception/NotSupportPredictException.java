/*
 * Unchecked exception offering the three usual RuntimeException forms: no message, a message, or a
 * message with its cause.
 */
package com.solberix.plugin.conversation.exception;

public class NotSupportPredictException extends RuntimeException {
    public NotSupportPredictException() {
        super();
    }

    public NotSupportPredictException(String message) {
        super(message);
    }

    public NotSupportPredictException(String message, Throwable cause) {
        super(message, cause);
    }
}
