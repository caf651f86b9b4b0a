/*
 * Unchecked exception with a fixed Chinese message saying no usable model was found, and asking to
 * check the model name or deployment.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

/**
 * AI Server - CopilotLLMNotFoundError
 */
public class CopilotLLMNotFoundError extends RuntimeException {

    public CopilotLLMNotFoundError() {
        super("未找到可用的大模型。请检查模型名称或部署配置");
    }
}
