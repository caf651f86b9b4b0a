/*
 * Unchecked exception with a fixed message reporting an LLM time-out.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

public class CopilotLLMTimeOutError extends RuntimeException {
    public CopilotLLMTimeOutError() {
        super("Copilot LLM Time Out Error");
    }
}
