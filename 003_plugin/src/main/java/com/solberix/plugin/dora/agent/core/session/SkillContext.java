/*
 * Defines what a skill can see during a run: its own ID, its agent context, and a shared-variable
 * map with put, remove and get. The session ID and query ID are derived from these through default
 * methods.
 */
package com.solberix.plugin.dora.agent.core.session;

import com.solberix.plugin.dora.agent.core.message.FineAgentSseEmitter;

import java.util.Map;

public interface SkillContext {

    String getId();

    AgentContext getAgentContext();

    /**
     * Returns null when there is no agent context, instead of failing.
     */
    default String getSessionId() {
        AgentContext agentContext = getAgentContext();
        return agentContext == null ? null : agentContext.getSessionId();
    }

    /**
     * By default the query ID is the same value as the context ID.
     */
    default String getQueryId() {
        return getId();
    }

    Map<String, Object> getSharedVariables();

    /**
     * 设置共享变量
     */
    void putShared(String skillKey, Object skillValue);

    /**
     * 删除共享变量
     */
    void removeShared(String skillKey);

    /**
     * 获取共享变量
     */
    <T> T getShared(String skillKey);

    /**
     * 获取 SSE 流式输出器（可为 null）
     */
    FineAgentSseEmitter getSseEmitter();
}
