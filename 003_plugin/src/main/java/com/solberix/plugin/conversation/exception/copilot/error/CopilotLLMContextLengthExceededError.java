/*
 * Unchecked exception with a fixed Chinese message saying the model output exceeded the context
 * length limit, and asking to check that setting.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

/**
 * AI Server - CopilotLLMContextLengthExceededError
 */
public class CopilotLLMContextLengthExceededError extends RuntimeException {

    public CopilotLLMContextLengthExceededError() {
        super("大模型输出超出上下文长度限制。请检查大模型服务上下文长度设置。");
    }
}
