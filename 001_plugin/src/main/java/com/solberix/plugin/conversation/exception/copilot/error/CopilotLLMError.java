/*
 * Unchecked exception with a fixed message for a general LLM error.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

public class CopilotLLMError extends RuntimeException {
    public CopilotLLMError() {
        super("Copilot LLM Error");
    }
}
