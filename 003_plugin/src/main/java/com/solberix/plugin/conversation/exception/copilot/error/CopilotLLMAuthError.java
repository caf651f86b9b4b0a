/*
 * Unchecked exception with a fixed Chinese message saying model authentication failed and asking
 * to check the service settings.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

/**
 * AI Server - CopilotLLMAuthError
 */
public class CopilotLLMAuthError extends RuntimeException {

    public CopilotLLMAuthError() {
        super("大模型鉴权失败。请检查大模型服务配置");
    }
}
