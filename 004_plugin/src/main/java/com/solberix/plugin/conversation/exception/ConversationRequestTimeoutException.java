/*
 * Unchecked exception for timed-out conversation requests, with a default or custom message.
 */
package com.solberix.plugin.conversation.exception;

public class ConversationRequestTimeoutException extends RuntimeException {

    public ConversationRequestTimeoutException() {
        super("Request timeout");
    }

    public ConversationRequestTimeoutException(String message) {
        super(message);
    }
}
