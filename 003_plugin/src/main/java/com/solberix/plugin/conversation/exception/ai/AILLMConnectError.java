/*
 * Unchecked exception; the no-argument form leaves the message null, the other sets it.
 */
package com.solberix.plugin.conversation.exception.ai;

public class AILLMConnectError extends RuntimeException {
    public AILLMConnectError() {
    }

    public AILLMConnectError(String message) {
        super(message);
    }
}
