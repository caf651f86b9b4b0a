/*
 * Fetches follow-up question suggestions for a chat session by sending a JSON request through the
 * agent bridge connector. getSuggestions first looks up the session's agent id, then builds a body
 * with the user query, an optional assistant summary, a clamped suggestion count, an optional
 * locale tag and, when the agent and its model settings can be loaded, an agent_config block.
 * Failures in the agent and session lookups are logged and only drop that part of the body. A
 * failing bridge call is logged and turns into an empty list.
 */
package com.solberix.plugin.dora.agent.service.recommend;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@AutoBind
public class RecommendQuestionsService {

    /**
     * Collaborators are pulled from ConversationContext once, when the instance is built, and
     * shared by every call.
     */
    private final AgentCoreBridgeConnector bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);
    private final DoraSessionService doraSessionService = ConversationContext.getBean(DoraSessionService.class);
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);

    public List<String> getSuggestions(String sessionId, String query, String answerSummary,
                                       int n, UserAuthority userAuthority, Locale locale) {
        // A null agent id is allowed here; it just means the request carries no agent_config.
        String agentId = resolveAgentId(sessionId, userAuthority);
        String body = buildRequestBody(query, answerSummary, n, agentId, locale);
        try {
            // Any exception from the bridge is logged with the session id, and the caller gets an
            // empty list instead of an error.
            return bridgeConnector.getSuggestions(sessionId, body);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[RecommendQuestions] Failed to get suggestions, sessionId={}", sessionId, e);
            return Collections.emptyList();
        }
    }

    private String resolveAgentId(String sessionId, UserAuthority userAuthority) {
        // Without a session id or a user there is nothing to look up, so no agent-specific config
        // is sent.
        if (StringUtils.isBlank(sessionId) || userAuthority == null) {
            return null;
        }
        try {
            // The user authority is passed along with the id, so the lookup is made in the context
            // of the current user.
            AgentSession session = doraSessionService.getSession(sessionId, userAuthority);
            return session != null ? session.getAgentId() : null;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[RecommendQuestions] Resolve agentId from session failed, sessionId={}", sessionId, e);
            return null;
        }
    }

    private String buildRequestBody(String query, String answerSummary, int n, String agentId, Locale locale) {
        JSONArray messages = new JSONArray();
        JSONObject userMsg = new JSONObject();
        userMsg.put("role", "user");
        userMsg.put("content", query);
        messages.add(userMsg);
        // A null or whitespace-only summary adds no assistant turn, so the messages array holds
        // either one message or two.
        if (answerSummary != null && !answerSummary.trim().isEmpty()) {
            JSONObject assistantMsg = new JSONObject();
            assistantMsg.put("role", "assistant");
            assistantMsg.put("content", answerSummary.trim());
            messages.add(assistantMsg);
        }
        JSONObject body = new JSONObject();
        body.put("messages", messages);
        // Clamps the requested count into the range 1 to 5, e.g. n = 0 gives 1, n = 8 gives 5 and
        // n = 3 stays 3.
        body.put("n", Math.max(1, Math.min(5, n)));
        if (locale != null) {
            // Sent as a BCP 47 tag, e.g. Locale.SIMPLIFIED_CHINESE becomes "zh-CN"; with no locale
            // the key is left out.
            body.put("locale", locale.toLanguageTag());
        }
        JSONObject agentConfig = buildAgentConfig(agentId);
        if (agentConfig != null) {
            body.put("agent_config", agentConfig);
        }
        return body.toJSONString();
    }

    private JSONObject buildAgentConfig(String agentId) {
        // Each early null return below means the body is sent without agent_config rather than
        // failing the request.
        if (StringUtils.isBlank(agentId)) {
            return null;
        }
        AgentBean agentBean;
        try {
            agentBean = agentService.getAgentById(agentId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[RecommendQuestions] Load agent failed, agentId={}", agentId, e);
            return null;
        }
        if (agentBean == null) {
            return null;
        }
        // Model settings come from the bridge connector; if it cannot build them, the agent block
        // is dropped entirely.
        JSONObject llmConfig = bridgeConnector.buildLlmConfigJson(agentBean);
        if (llmConfig == null) {
            return null;
        }
        JSONObject config = new JSONObject();
        // The agent id itself is sent as the config name.
        config.put("name", agentId);
        config.put("llm_config", llmConfig);
        return config;
    }
}
