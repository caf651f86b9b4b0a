/*
 * Unchecked exception with a fixed message reporting an LLM format error.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

public class CopilotLLMFormatError extends RuntimeException {
    public CopilotLLMFormatError() {
        super("Copilot LLM Format Error");
    }
}
