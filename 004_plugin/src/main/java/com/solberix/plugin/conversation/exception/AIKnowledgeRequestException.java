/*
 * Unchecked exception for knowledge requests, built from a message, a wrapped cause, or nothing.
 */
package com.solberix.plugin.conversation.exception;

public class AIKnowledgeRequestException extends RuntimeException {


    public AIKnowledgeRequestException(String message) {
        super(message);
    }

    /**
     * With only a cause, RuntimeException takes the cause's toString as the message.
     */
    public AIKnowledgeRequestException(Throwable cause) {
        super(cause);
    }

    public AIKnowledgeRequestException() {
        super();
    }
}
