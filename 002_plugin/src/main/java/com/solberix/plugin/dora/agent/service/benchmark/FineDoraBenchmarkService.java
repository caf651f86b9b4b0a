/*
 * Runs one benchmark query against a published agent and turns the outcome into a
 * DoraBenchmarkDebugResult. debugQuery looks up the agent, gets a session from resolveSession,
 * lets AgentExecutionSupporter apply the LLM config, resolve the agent and build the input, then
 * executes the agent with a FineAgentContext that carries the runtime flags. When execution
 * returns, BenchmarkResultExtractor builds the result through the bridge connector. Exceptions
 * become a localized error result. The finally block persists the session under the query id
 * whether the run succeeded, failed or returned early.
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
     * Parameter key under which a non-blank subjectId reaches the agent input; a blank or null
     * subjectId leaves the key out.
     */
    private static final String SUBJECT_ID_PARAM_KEY = "dq_selected_subject_id";

    private final AgentService agentService;
    private final DoraSessionService doraSessionService;
    private final AgentExecutionSupporter agentExecutionSupport;
    private final UserLanguageConfigService languageService;
    private final AgentCoreBridgeConnector bridgeConnector;

    /**
     * Looks up each collaborator from ConversationContext; the package-private constructor below
     * takes them as arguments instead.
     */
    public FineDoraBenchmarkService() {
        this(ConversationContext.getBean(AgentService.class),
                ConversationContext.getBean(DoraSessionService.class),
                ConversationContext.getBean(AgentExecutionSupporter.class),
                ConversationContext.getBean(UserLanguageConfigService.class),
                ConversationContext.getBean(AgentCoreBridgeConnector.class));
    }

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
    public DoraBenchmarkDebugResult debugQuery(String agentId, String query, String subjectId, String sessionId,
                                               Boolean autoDisambiguate, Boolean thinkingEnabled, Boolean planMode,
                                               UserAuthority userAuthority) {
        long startTime = System.currentTimeMillis();
        // Generated before the try so that the success result, the error result and persistSession
        // all share the same id.
        String queryId = UUID.randomUUID().toString();
        FineLoggerFactory.getLogger().info(
                "[DoraBenchmark] Debug query start, agentId={}, query={}, subjectId={}, sessionId={}, thinkingEnabled={}, planMode={}",
                agentId, query, subjectId, sessionId, thinkingEnabled, planMode);

        // Declared outside the try so that catch and finally can read it; it stays null if
        // anything fails before resolveSession returns.
        AgentSession session = null;
        try {
            AgentBean agentBean = agentService.getPublishedAgentById(agentId);
            if (agentBean == null) {
                // This return happens inside the try, so the finally block still runs and
                // persistSession receives the still-null session.
                return DoraBenchmarkDebugResult.error("Agent not found or not published: " + agentId);
            }

            session = resolveSession(agentId, query, sessionId, userAuthority);
            // Storing the locale on the session lets the catch block reuse it instead of resolving
            // it a second time.
            session.setUserLocale(languageService.resolveLocale(userAuthority, null));
            // Only handed to the agent through the runtime context under "bridgeSseEmitter"; the
            // result is read back later from the bridge connector, not from this emitter.
            FineAgentCoreBridgeSseEmitter agentEmitter = new FineAgentCoreBridgeSseEmitter(null);

            // The session's LLM config is applied before the agent is resolved from that same
            // session.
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
            // Null flags fall back to defaults: thinkingEnabled null uses DoraBenchmarkConfig, and
            // planMode null becomes true.
            agentContext.putRuntimeContext("thinkingEnabled", resolveThinkingEnabled(thinkingEnabled));
            agentContext.putRuntimeContext("planMode", resolvePlanMode(planMode));

            Map<String, Object> parameters = new HashMap<>();
            if (StringUtils.isNotBlank(subjectId)) {
                parameters.put(SUBJECT_ID_PARAM_KEY, subjectId);
            }
            // Only an explicit TRUE adds the key; null and false both leave it absent rather than
            // writing false.
            if (Boolean.TRUE.equals(autoDisambiguate)) {
                parameters.put("autoDisambiguate", true);
            }

            // Uses session.getSessionId(), which differs from the requested sessionId when
            // resolveSession had to create a new session, and passes an empty list as the last
            // argument.
            AgentInput agentInput = agentExecutionSupport.buildAgentInput(
                    query,
                    session.getSessionId(),
                    userAuthority.getUserId(),
                    parameters,
                    Collections.emptyList()
            );

            agent.execute(agentInput, agentContext);

            long executionTime = System.currentTimeMillis() - startTime;
            FineLoggerFactory.getLogger().info(
                    "[DoraBenchmark] Debug query completed in {}ms, sessionId={}",
                    executionTime, session.getSessionId());
            // Execution time covers everything from the agent lookup through agent.execute, but
            // not the result extraction that follows.
            return BenchmarkResultExtractor.buildHarnessResult(bridgeConnector, session, queryId, query, executionTime);

        } catch (Exception e) {
            long executionTime = System.currentTimeMillis() - startTime;
            FineLoggerFactory.getLogger().error(
                    "[DoraBenchmark] Debug query failed after {}ms",
                    executionTime, e);
            // Prefers the locale already stored on the session; if the session was never created
            // or has no locale, resolves it again from userAuthority.
            Locale locale = session != null && session.getUserLocale() != null
                    ? session.getUserLocale()
                    : languageService.resolveLocale(userAuthority, null);
            return DoraBenchmarkDebugResult.builder()
                    .success(false)
                    .sessionId(session != null ? session.getSessionId() : null)
                    .queryId(queryId)
                    .executionTime(executionTime)
                    .errorMessage(DoraI18nUtils.getText(locale,
                            "Fine-Plugin-ChatBI_Dora_Benchmark_Execution_Failed_With_Message", e.getMessage()))
                    .build();
        } finally {
            // Runs on success, on failure and on the early return for an unpublished agent.
            agentExecutionSupport.persistSession(session, queryId);
        }
    }

    /**
     * Reuses a stored session only when sessionId is non-blank and getSession finds it. Otherwise
     * it creates a session with a fresh random UUID. For example, a request for "abc" that is not
     * found yields a session whose id is a new UUID, not "abc".
     */
    private AgentSession resolveSession(String agentId, String query, String sessionId, UserAuthority userAuthority) {
        if (StringUtils.isNotBlank(sessionId)) {
            AgentSession existing = doraSessionService.getSession(sessionId, userAuthority);
            if (existing != null) {
                FineLoggerFactory.getLogger().info(
                        "[DoraBenchmark] Reusing existing session, sessionId={}", sessionId);
                return existing;
            }
            FineLoggerFactory.getLogger().info(
                    "[DoraBenchmark] Session not found, creating new one, requestedSessionId={}", sessionId);
        }

        // SseEmitter timeouts are in milliseconds, so 1200000L gives this emitter a 20-minute
        // timeout.
        SseEmitter sseEmitter = new SseEmitter(1200000L);
        AgentSession newSession = doraSessionService.createSession(
                userAuthority,
                UUID.randomUUID().toString(),
                sseEmitter);
        // The session is named after the query text, and its meta is saved only after both the
        // name and the agent id are set.
        newSession.setName(query);
        newSession.setAgentId(agentId);
        doraSessionService.saveSessionMeta(newSession);

        FineLoggerFactory.getLogger().info(
                "[DoraBenchmark] New session created, sessionId={}", newSession.getSessionId());
        return newSession;
    }

    private boolean resolveThinkingEnabled(Boolean requestThinkingEnabled) {
        return requestThinkingEnabled == null
                ? DoraBenchmarkConfig.getInstance().isThinkingEnabled()
                : requestThinkingEnabled;
    }

    private boolean resolvePlanMode(Boolean requestPlanMode) {
        // Unlike thinkingEnabled, a missing planMode is not looked up in DoraBenchmarkConfig; it
        // is fixed to true.
        return requestPlanMode == null ? Boolean.TRUE : requestPlanMode;
    }
}
