/*
 * Unchecked exception with a fixed Chinese message saying the model response failed validation,
 * and asking to check the configured interface specification.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

/**
 * AI Server - CopilotLLMResponseValidationError
 */
public class CopilotLLMResponseValidationError extends RuntimeException {

    public CopilotLLMResponseValidationError() {
        super("大模型响应校验失败。请检查大模型配置接口规范");
    }
}
