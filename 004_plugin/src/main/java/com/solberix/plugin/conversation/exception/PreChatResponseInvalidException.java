/*
 * Unchecked exception carrying a caller-supplied message about an invalid pre-chat response.
 */
package com.solberix.plugin.conversation.exception;

public class PreChatResponseInvalidException extends RuntimeException {
    public PreChatResponseInvalidException(String message) {
        super(message);
    }
}
