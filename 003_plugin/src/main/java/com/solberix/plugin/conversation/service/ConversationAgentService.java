/*
 * Declares two ways to ask an external agent: a streaming call that pushes the answer to the
 * caller's SseEmitter, and a test call that takes an unsaved config and returns the collected
 * text.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.plugin.conversation.bean.agent.AgentConfigItem;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 外部智能体问答：把消息发给配置的智能体，回答以流式推给前端
 */
public interface ConversationAgentService {

    /**
     * Returns nothing, so the answer reaches the caller only through sseEmitter. The agent is
     * chosen by agentId rather than passed as a config.
     */
    void sendMessageStream(String agentId, String message, String username, String conversationId, SseEmitter sseEmitter);

    /**
     * 测试智能体配置：在给定时长内收集回答并返回
     */
    String sendMessageForTest(AgentConfigItem agentConfig, String message, String username, String conversationId, long collectDurationMs);
}
