package com.solberix.plugin.dora.agent.service.chat;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.core.Agent;
import com.solberix.plugin.dora.agent.core.message.FineAgentSseEmitter;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.FineAgentContext;

import java.util.List;
import java.util.Map;

public interface AgentExecutionSupporter {

    /**
     * The implementation shown always builds a new agent and registers it in session under
     * agentId. buildAgent does the same without touching a session.
     */
    Agent resolveAgent(AgentSession session, String agentId, AgentBean agentBean);

    Agent buildAgent(AgentBean agentBean);

    /**
     * 按 Agent 级模型编排结果写入会话级模型配置。
     *
     * @param session   当前 Agent 会话
     * @param agentBean 当前运行 Agent 配置
     */
    void applySessionLlmConfig(AgentSession session, AgentBean agentBean);

    /**
     * 构建Agent上下文
     *
     * @param agentId    Agent ID
     * @param session    会话
     * @param agent      Agent
     * @param sseEmitter SSE发射器
     * @return AgentContext
     */
    @Deprecated
    FineAgentContext buildAgentContext(String agentId, AgentSession session, Agent agent, FineAgentSseEmitter sseEmitter);

    AgentInput buildAgentInput(String query, String sessionId, String userId,
                               Map<String, Object> parameters, List<Map<String, Object>> files);

    /**
     * Saves session metadata. The implementation shown skips a null session and one no longer
     * found in the repository.
     */
    void persistSession(AgentSession session, String queryId);

}
