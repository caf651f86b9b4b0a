/*
 * Unchecked exception with a fixed message for a Copilot public LLM that cannot connect.
 */
package com.solberix.plugin.conversation.exception.copilot;

public class CopilotPublicLLMUnableToConnectException extends RuntimeException {

    public CopilotPublicLLMUnableToConnectException() {
        super("Copilot public LLM not able to connect");
    }
}
