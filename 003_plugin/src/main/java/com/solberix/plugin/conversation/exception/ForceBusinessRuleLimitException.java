/*
 * Unchecked exception that carries only the message its caller supplies.
 */
package com.solberix.plugin.conversation.exception;

public class ForceBusinessRuleLimitException extends RuntimeException {
    public ForceBusinessRuleLimitException(String message) {
        super(message);
    }
}
