/*
 * Unchecked exception with a fixed Chinese message saying model permission is insufficient, and
 * asking to check the service configuration.
 */
package com.solberix.plugin.conversation.exception.copilot.error;

/**
 * AI Server - CopilotLLMPermissionError
 */
public class CopilotLLMPermissionError extends RuntimeException {

    public CopilotLLMPermissionError() {
        super("大模型权限不足。请检查当前大模型服务配置");
    }
}
