/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.solberix.plugin.conversation.exception;

public class AIAttributionEmptyDataException extends RuntimeException {
    public AIAttributionEmptyDataException(String message) {
        super(message);
    }
}
