package com.solberix.plugin.dora.agent.service.chat;

/**
 * Agent 会话缺失 LLM 配置或选择的配置不可用时由 {@link AgentExecutionSupporter} 抛出。
 */
public class AgentLlmConfigException extends IllegalStateException {

    /**
     * Extends IllegalStateException, so handlers for that type also catch this.
     */
    public AgentLlmConfigException(String message) {
        super(message);
    }
}
