/*
 * Unchecked exception with a fixed Chinese message saying the model was called too often or its
 * quota ran out.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

/**
 * AI Server - CopilotLLMQuotaError
 */
public class CopilotLLMQuotaError extends RuntimeException {

    public CopilotLLMQuotaError() {
        super("大模型调用过于频繁或配额不足。");
    }
}
