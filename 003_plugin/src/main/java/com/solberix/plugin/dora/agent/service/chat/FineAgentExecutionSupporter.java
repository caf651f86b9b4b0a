/*
 * Supplies the steps a chat run needs around an agent: creating agents through the factory
 * (optionally registering them in the session), filling the session's model settings once from the
 * agent's configured LLM config, building the input and the deprecated context, and saving session
 * metadata at the end. The three collaborators are fetched from ConversationContext once at
 * construction and reused by every call. The LLM step fails fast with AgentLlmConfigException when
 * the config id is blank or unknown. Saving is skipped when the session is null or its row can no
 * longer be found.
 */
package com.solberix.plugin.dora.agent.service.chat;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.core.Agent;
import com.solberix.plugin.dora.agent.core.message.FineAgentSseEmitter;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.core.session.AgentRunScene;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.FineAgentContext;
import com.solberix.plugin.dora.agent.repository.DoraSessionRepo;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AutoBind
public class FineAgentExecutionSupporter implements AgentExecutionSupporter {
    private final AgentFactory agentFactory;
    private final LLMConfigService llmConfigService;
    private final DoraSessionService doraSessionService;

    /**
     * Collaborators are resolved here once, so they must be available from ConversationContext
     * when this supporter is created.
     */
    public FineAgentExecutionSupporter() {
        this.agentFactory = ConversationContext.getBean(AgentFactory.class);
        this.llmConfigService = ConversationContext.getBean(LLMConfigService.class);
        this.doraSessionService = ConversationContext.getBean(DoraSessionService.class);
    }

    /**
     * Always builds a fresh agent through the factory rather than reusing one already in the
     * session, then registers it in the session under agentId.
     */
    @Override
    public Agent resolveAgent(AgentSession session, String agentId, AgentBean agentBean) {
        // 使用AgentFactory创建Agent实例
        Agent agent = agentFactory.createAgent(agentBean);
        // 将Agent实例添加到session中
        session.addAgent(agentId, agent);
        FineLoggerFactory.getLogger().info("[FineAgentExecutionSupporter] Agent created and cached in session, agentId={}, sessionId={}", agentId, session.getSessionId());
        return agent;
    }

    /**
     * Same creation path as resolveAgent, but the agent is not attached to any session.
     */
    @Override
    public Agent buildAgent(AgentBean agentBean) {
        return agentFactory.createAgent(agentBean);
    }

    @Override
    public void applySessionLlmConfig(AgentSession session, AgentBean agentBean) {
        // The first config written wins: once a session has one, later calls return here, so a
        // later agent with a different llmConfigId does not change the session's model.
        if (session.getLlmConfig() != null) {
            return;
        }
        // trimToNull maps null, "" and "   " to null, so a blank id fails like a missing one,
        // while " abc " is looked up as "abc".
        String llmConfigId = StringUtils.trimToNull(agentBean.getLlmConfigId());
        if (llmConfigId == null) {
            FineLoggerFactory.getLogger().error("LLM config id is missing, agentId={}", agentBean.getId());
            throw new AgentLlmConfigException("Agent llmConfigId is required: " + agentBean.getId());
        }
        // An id that resolves to no stored config is a hard failure too; nothing is written to the
        // session in either failure case.
        LLMConfigBean llmConfigBean = llmConfigService.getLLMConfigById(llmConfigId);
        if (llmConfigBean == null) {
            FineLoggerFactory.getLogger().error("LLM config not found, llmConfigId={}, agentId={}", llmConfigId, agentBean.getId());
            throw new AgentLlmConfigException("LLM config not found: " + llmConfigId);
        }
        // Field mapping from the stored config: endPoint becomes baseUrl and name becomes model;
        // protocol, apiKey and apiVersion carry over by the same names.
        session.setLlmConfig(LLMClientConfig.builder()
                .protocol(llmConfigBean.getProtocol())
                .apiKey(llmConfigBean.getApiKey())
                .baseUrl(llmConfigBean.getEndPoint())
                .model(llmConfigBean.getName())
                .apiVersion(llmConfigBean.getApiVersion())
                .build());
    }

    @Override
    @Deprecated
    public FineAgentContext buildAgentContext(String agentId, AgentSession session, Agent agent, FineAgentSseEmitter sseEmitter) {
        // Carries the agent's skills and persona with the llm slot left null, and tags the run
        // scene as FORMAL under the "agentRunScene" key.
        FineAgentContext agentContext = new FineAgentContext(
                agentId,
                session,
                agent.getSkills(),
                null,  // llm
                agent.getPersona(),
                sseEmitter
        );
        agentContext.putRuntimeContext("agentRunScene", AgentRunScene.FORMAL);
        return agentContext;
    }

    @Override
    public AgentInput buildAgentInput(String query, String sessionId, String userId,
                                      Map<String, Object> parameters, List<Map<String, Object>> files) {
        AgentInput.AgentInputBuilder inputBuilder = AgentInput.builder()
                .query(query)
                .sessionId(sessionId)
                .userId(userId);
        // The built input never holds null parameters: null becomes a new empty HashMap, whereas
        // null files are simply not set on the builder.
        if (parameters != null) {
            inputBuilder.parameters(parameters);
        } else {
            inputBuilder.parameters(new HashMap<>());
        }
        if (files != null) {
            inputBuilder.files(files);
        }
        return inputBuilder.build();
    }

    @Override
    public void persistSession(AgentSession session, String queryId) {
        // A null session makes persisting a no-op instead of failing.
        if (session == null) {
            return;
        }
        // Avoids writing metadata for a session that was deleted while the chat was still running.
        if (sessionDeletedInDb(session.getSessionId())) {
            FineLoggerFactory.getLogger().info("Session deleted during chat, skip persist, sessionId={}", session.getSessionId());
            return;
        }
        doraSessionService.saveSessionMeta(session);
    }

    /**
     * Returns true only when findById yields null; any exception counts as "still exists", so a
     * failed lookup leads to saving rather than skipping. The repo is fetched on each call.
     */
    private boolean sessionDeletedInDb(String sessionId) {
        try {
            DoraSessionRepo sessionRepo = ConversationContext.getBean(DoraSessionRepo.class);
            return sessionRepo.findById(sessionId) == null;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn(
                    "Check session existence failed, treat as existing, sessionId={}", sessionId, e);
            return false;
        }
    }
}
