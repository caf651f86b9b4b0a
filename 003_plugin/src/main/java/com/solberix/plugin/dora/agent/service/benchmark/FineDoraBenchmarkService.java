/*
 * Runs one query synchronously against a published agent for benchmarking and returns a
 * DoraBenchmarkDebugResult. debugQuery looks up the agent and resolves or creates a session. It
 * then sets the locale and LLM config, resolves the agent and builds a FineAgentContext carrying a
 * bridge emitter and thinking flag. After executing, it hands the session to
 * BenchmarkResultExtractor, which reads the conclusion from the bridge thread history. Exceptions
 * become localised failure results instead of propagating, and the session is persisted in finally
 * on every path. Collaborators come from ConversationContext through the public constructor or are
 * passed to the package-private one.
 */
package com.solberix.plugin.dora.agent.service.benchmark;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.config.DoraBenchmarkConfig;
import com.solberix.plugin.dora.agent.core.Agent;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.FineAgentContext;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.FineAgentCoreBridgeSseEmitter;
import com.solberix.plugin.dora.agent.service.chat.AgentExecutionSupporter;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@AutoBind
public class FineDoraBenchmarkService implements DoraBenchmarkService {

    /**
     * Parameter key under which a non-blank subject id is handed to the agent input.
     */
    private static final String SUBJECT_ID_PARAM_KEY = "dq_selected_subject_id";

    private final AgentService agentService;

    private final DoraSessionService doraSessionService;

    private final AgentExecutionSupporter agentExecutionSupport;

    private final UserLanguageConfigService languageService;

    private final AgentCoreBridgeConnector bridgeConnector;

    public FineDoraBenchmarkService() {
        this(
                ConversationContext.getBean(AgentService.class),
                ConversationContext.getBean(DoraSessionService.class),
                ConversationContext.getBean(AgentExecutionSupporter.class),
                ConversationContext.getBean(UserLanguageConfigService.class),
                ConversationContext.getBean(AgentCoreBridgeConnector.class)
        );
    }

    /**
     * Package-private so collaborators can be supplied directly instead of looked up from
     * ConversationContext.
     */
    FineDoraBenchmarkService(AgentService agentService,
                             DoraSessionService doraSessionService,
                             AgentExecutionSupporter agentExecutionSupport,
                             UserLanguageConfigService languageService,
                             AgentCoreBridgeConnector bridgeConnector) {
        this.agentService = agentService;
        this.doraSessionService = doraSessionService;
        this.agentExecutionSupport = agentExecutionSupport;
        this.languageService = languageService;
        this.bridgeConnector = bridgeConnector;
    }

    @Override
    public DoraBenchmarkDebugResult debugQuery(String agentId, String query, String subjectId,
                                               String sessionId, Boolean autoDisambiguate,
                                               Boolean thinkingEnabled,
                                               UserAuthority userAuthority) {
        // One start time feeds executionTime on both the success and the failure path.
        long startTime = System.currentTimeMillis();
        // A fresh id per call, used in the result and also passed to persistSession.
        String queryId = UUID.randomUUID().toString();

        FineLoggerFactory.getLogger().info("[DoraBenchmark] Debug query start, agentId={}, query={}, subjectId={}, sessionId={}, thinkingEnabled={}",
                agentId, query, subjectId, sessionId, thinkingEnabled);

        // Declared outside the try so catch and finally can see it. It stays null if the agent
        // lookup fails or returns nothing.
        AgentSession session = null;
        try {
            AgentBean agentBean = agentService.getPublishedAgentById(agentId);
            // This early return still passes through finally, with session still null.
            if (agentBean == null) {
                return DoraBenchmarkDebugResult.error("Agent not found or not published: " + agentId);
            }

            session = resolveSession(agentId, query, sessionId, userAuthority);
            // The locale is stored on the session here so the catch block can reuse it instead of
            // resolving it again.
            session.setUserLocale(languageService.resolveLocale(userAuthority, null));
            // The emitter is registered below under the runtime key "bridgeSseEmitter".
            FineAgentCoreBridgeSseEmitter agentEmitter = new FineAgentCoreBridgeSseEmitter(null);
            // The session receives the agent bean's LLM config before the agent is resolved from
            // that same session.
            agentExecutionSupport.applySessionLlmConfig(session, agentBean);
            Agent agent = agentExecutionSupport.resolveAgent(session, agentId, agentBean);

            FineAgentContext agentContext = new FineAgentContext(
                    agentId,
                    session,
                    agent.getSkills(),
                    null,
                    agent.getPersona(),
                    null
            );

            agentContext.putRuntimeContext("bridgeSseEmitter", agentEmitter);
            // An explicit request flag overrides the configured default; see
            // resolveThinkingEnabled.
            agentContext.putRuntimeContext("thinkingEnabled", resolveThinkingEnabled(thinkingEnabled));

            Map<String, Object> parameters = new HashMap<>();
            if (StringUtils.isNotBlank(subjectId)) {
                parameters.put(SUBJECT_ID_PARAM_KEY, subjectId);
            }
            // Only an explicit true adds the key; null and false leave it absent.
            if (Boolean.TRUE.equals(autoDisambiguate)) {
                parameters.put("autoDisambiguate", true);
            }

            AgentInput agentInput = agentExecutionSupport.buildAgentInput(query, session.getSessionId(),
                    userAuthority.getUserId(), parameters, Collections.emptyList());

            // Blocks until the agent finishes, because the result below is read only after this
            // returns.
            agent.execute(agentInput, agentContext);

            long executionTime = System.currentTimeMillis() - startTime;

            FineLoggerFactory.getLogger().info("[DoraBenchmark] Debug query completed in {}ms, sessionId={}",
                    executionTime, session.getSessionId());

            // The conclusion comes from the bridge thread history rather than from this session's
            // message list.
            return BenchmarkResultExtractor.buildHarnessResult(bridgeConnector, session, queryId, query, executionTime);

        } catch (Exception e) {
            long executionTime = System.currentTimeMillis() - startTime;
            FineLoggerFactory.getLogger().error("[DoraBenchmark] Debug query failed after {}ms", executionTime, e);

            // Falls back to resolving the locale again when the failure happened before a session
            // locale was set.
            Locale locale = session != null && session.getUserLocale() != null
                    ? session.getUserLocale()
                    : languageService.resolveLocale(userAuthority, null);
            // Reports the exception message through a localised template, keeping the query id,
            // elapsed time and session id when known.
            return DoraBenchmarkDebugResult.builder()
                    .success(false)
                    .sessionId(session != null ? session.getSessionId() : null)
                    .queryId(queryId)
                    .executionTime(executionTime)
                    .errorMessage(DoraI18nUtils.getText(locale,
                            "Fine-Plugin-ChatBI_Dora_Benchmark_Execution_Failed_With_Message", e.getMessage()))
                    .build();
        } finally {
            // Runs after success, failure and the agent-not-found return alike, so session may be
            // null here.
            agentExecutionSupport.persistSession(session, queryId);
        }
    }

    /**
     * Reuses a stored session only when the id is non-blank and getSession finds it for this user.
     * Otherwise a new session is created under a freshly generated id, so the requested id is not
     * adopted.
     */
    private AgentSession resolveSession(String agentId, String query, String sessionId, UserAuthority userAuthority) {
        if (StringUtils.isNotBlank(sessionId)) {
            AgentSession existing = doraSessionService.getSession(sessionId, userAuthority);
            if (existing != null) {
                FineLoggerFactory.getLogger().info("[DoraBenchmark] Reusing existing session, sessionId={}", sessionId);
                return existing;
            }
            FineLoggerFactory.getLogger().info("[DoraBenchmark] Session not found, creating new one, requestedSessionId={}", sessionId);
        }

        // The timeout is 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes.
        SseEmitter sseEmitter = new SseEmitter(20 * 60 * 1000L);
        AgentSession newSession = doraSessionService.createSession(userAuthority, UUID.randomUUID().toString(), sseEmitter);
        // The new session is named after the query text and tied to the agent before its metadata
        // is saved.
        newSession.setName(query);
        newSession.setAgentId(agentId);
        doraSessionService.saveSessionMeta(newSession);

        FineLoggerFactory.getLogger().info("[DoraBenchmark] New session created, sessionId={}", newSession.getSessionId());
        return newSession;
    }

    /**
     * Null falls back to DoraBenchmarkConfig, and any explicit value wins. For example, null gives
     * the configured default, while false gives false even if the config is true.
     */
    private boolean resolveThinkingEnabled(Boolean requestThinkingEnabled) {
        return requestThinkingEnabled == null
                ? DoraBenchmarkConfig.getInstance().isThinkingEnabled()
                : requestThinkingEnabled;
    }
}
