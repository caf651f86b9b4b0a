/*
 * Fixed-message exception for a Copilot reasoning LLM that cannot connect; the message text calls
 * it public.
 */
package com.solberix.plugin.conversation.exception.copilot;

public class CopilotReasoningLLMUnableToConnectException extends RuntimeException {

    public CopilotReasoningLLMUnableToConnectException() {
        super("Copilot public reasoning LLM unable to connect");
    }
}
