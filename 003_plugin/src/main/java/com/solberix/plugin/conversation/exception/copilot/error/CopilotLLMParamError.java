/*
 * Unchecked exception with a fixed Chinese message saying the model request parameters are wrong,
 * and asking to check the configuration or input.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

/**
 * AI Server - CopilotLLMParamError
 */
public class CopilotLLMParamError extends RuntimeException {

    public CopilotLLMParamError() {
        super("大模型请求参数错误。请检查大模型配置或输入内容");
    }
}
