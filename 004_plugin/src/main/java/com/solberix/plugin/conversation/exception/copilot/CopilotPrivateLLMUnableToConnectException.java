/*
 * Unchecked exception with a fixed message for a Copilot private LLM that cannot connect.
 */
package com.solberix.plugin.conversation.exception.copilot;

public class CopilotPrivateLLMUnableToConnectException extends RuntimeException {

    public CopilotPrivateLLMUnableToConnectException() {
        super("Copilot private LLM not able to connect");
    }
}
