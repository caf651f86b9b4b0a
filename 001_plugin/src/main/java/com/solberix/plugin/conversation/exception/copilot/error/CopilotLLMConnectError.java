/*
 * Unchecked exception with a fixed message for failing to connect to the LLM.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

public class CopilotLLMConnectError extends RuntimeException {
    public CopilotLLMConnectError() {
        super("Copilot LLM Connect Error");
    }
}
