/*
 * Unchecked exception with a fixed Chinese message saying the model service hit an internal error,
 * and asking to check its status.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

/**
 * AI Server - CopilotLLMServiceInternalError
 */
public class CopilotLLMServiceInternalError extends RuntimeException {

    public CopilotLLMServiceInternalError() {
        super("大模型服务内部异常。请检查大模型服务状态");
    }
}
