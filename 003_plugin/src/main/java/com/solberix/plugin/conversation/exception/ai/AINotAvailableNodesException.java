/*
 * Unchecked exception with a fixed message; its constructor accepts no detail or cause.
 */
package com.solberix.plugin.conversation.exception.ai;

public class AINotAvailableNodesException extends RuntimeException {
    public AINotAvailableNodesException() {
        super("No available fine chatbi parser node.");
    }
}
