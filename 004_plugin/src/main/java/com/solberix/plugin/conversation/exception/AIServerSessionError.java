/*
 * Unchecked exception with a fixed AI server session error message.
 */
package com.solberix.plugin.conversation.exception;

public class AIServerSessionError extends RuntimeException {

    public AIServerSessionError() {
        super("ai server session error");

    }
}
