/*
 * Unchecked exception; the no-argument form leaves the message null, the other sets it.
 */
package com.solberix.plugin.conversation.exception.ai;

public class AIFineAIConnectError extends RuntimeException {
    public AIFineAIConnectError() {
    }

    public AIFineAIConnectError(String message) {
        super(message);
    }
}
