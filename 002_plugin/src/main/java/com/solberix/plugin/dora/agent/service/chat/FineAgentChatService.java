/*
 * Runs formal and preview agent chats on background thread pools and streams the results through a
 * bridge wrapper around the caller's SSE emitter. For each request the caller's thread validates
 * it, finds or creates the session, and registers a FineAgentContext in runningAgentContexts under
 * "sessionId:queryId" before submitting the work. The submitted Future is then stored in the
 * context as "runningTask". The worker builds the agent and its input and executes it. LLM-config
 * and dashboard-search failures become a synthetic human/AI exchange on the stream, and the
 * finally block unregisters the context. abort uses the same registry and runtime-context keys to
 * cancel the remote run, close the stream and interrupt the worker.
 */
package com.solberix.plugin.dora.agent.service.chat;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.DataCenterDashboardEsNotReadyException;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.core.Agent;
import com.solberix.plugin.dora.agent.core.monitor.MonitorLogCollector;
import com.solberix.plugin.dora.agent.core.monitor.MonitorRecorder;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.core.session.AgentRunScene;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.FineAgentContext;
import com.solberix.plugin.dora.agent.service.agents.AgentAuthService;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.FineAgentCoreBridgeSseEmitter;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeAppendMessage;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeAppendMessagesRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseEvent;
import com.solberix.plugin.dora.agent.service.chat.parameter.AgentChatParameterParseService;
import com.solberix.plugin.dora.agent.service.chat.resource.AgentChatBiResourceSupport;
import com.solberix.plugin.dora.agent.service.chat.resource.AgentChatQuoteSupport;
import com.solberix.plugin.dora.agent.service.chat.resource.AgentChatShareReferenceSupport;
import com.solberix.plugin.dora.agent.service.chat.run.DoraAgentRunRecord;
import com.solberix.plugin.dora.agent.service.chat.run.DoraAgentRunRegistry;
import com.solberix.plugin.dora.agent.service.chat.run.DoraRunStatus;
import com.solberix.plugin.dora.agent.service.dto.UploadFileItemDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.AgentChatDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.AgentTestChatDTO;
import com.solberix.plugin.dora.agent.service.library.ResourceLibraryService;
import com.solberix.plugin.dora.agent.service.monitor.BridgeMonitorRunDetail;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Collaborators are fetched from ConversationContext when an instance is built, so every bean
 * listed below must be obtainable at that point. The running-context map is the only mutable state
 * the instance holds itself.
 */
@AutoBind
public class FineAgentChatService implements AgentChatService {

    /**
     * Both message keys are resolved through DoraI18nUtils with the session's locale, or with null
     * when there is no session.
     */
    private static final String LLM_CONFIG_MISSING_MESSAGE_KEY = "Fine-Plugin-ChatBI_Dora_Agent_Llm_Config_Missing";
    private static final String DASHBOARD_SEARCH_UNAVAILABLE_MESSAGE_KEY =
            "Fine-Plugin-ChatBI_Data_Center_Dashboard_Error";
    private static final String SSE_EVENT_MESSAGES = "messages";
    private static final String SSE_EVENT_END = "end";
    /**
     * The human type "human" is used both in persisted history and on the stream. The AI type
     * differs: "ai" in appended history, "AIMessage" in SSE events.
     */
    private static final String MESSAGE_TYPE_HUMAN = "human";
    private static final String MESSAGE_TYPE_AI = "ai";
    private static final String SSE_MESSAGE_TYPE_AI = "AIMessage";
    /**
     * A parameters map marks resource-library file chat with {"resourceLibrary": {"mode":
     * "file_chat"}}.
     */
    private static final String RESOURCE_LIBRARY_KEY = "resourceLibrary";
    private static final String RESOURCE_LIBRARY_FILE_CHAT_MODE = "file_chat";
    /**
     * Session names are trimmed and then cut to at most this many characters.
     */
    private static final int MAX_SESSION_NAME_LENGTH = 100;

    private final AgentService agentService = ConversationContext.getBean(AgentService.class);
    private final DoraSessionService doraSessionService = ConversationContext.getBean(DoraSessionService.class);
    private final AgentExecutionSupporter agentExecutionSupport =
            ConversationContext.getBean(AgentExecutionSupporter.class);
    private final AgentCoreBridgeConnector bridgeConnector =
            ConversationContext.getBean(AgentCoreBridgeConnector.class);
    private final DoraAgentRunRegistry runRegistry = ConversationContext.getBean(DoraAgentRunRegistry.class);
    private final AgentChatParameterParseService parameterParseService =
            ConversationContext.getBean(AgentChatParameterParseService.class);
    private final AgentAuthService agentAuthService = ConversationContext.getBean(AgentAuthService.class);
    private final ResourceLibraryService resourceLibraryService =
            ConversationContext.getBean(ResourceLibraryService.class);
    /**
     * Formal chats run on the AGENT_CHAT pool and previews on AGENT_PREVIEW_CHAT. A submit to
     * either pool can throw RejectedExecutionException, which the callers turn into a closed
     * stream and an IllegalStateException.
     */
    private final ExecutorService executor = ConversationThreadPoolManager.AGENT_CHAT.getConversationTreadPool()
            .getExecutor();
    private final ExecutorService previewExecutor =
            ConversationThreadPoolManager.AGENT_PREVIEW_CHAT.getConversationTreadPool().getExecutor();
    /**
     * Used here only by abort, to close the monitor record of an aborted run.
     */
    private final MonitorLogCollector monitorLogCollector = new MonitorLogCollector(
            ConversationContext.getBean(MonitorRecorder.class));

    /**
     * Keyed by taskKey ("sessionId:queryId"). Entries are added on the request thread and removed
     * by worker threads, by abort and by rejection handling, hence the concurrent map. Removals
     * use remove(key, value), so a newer context that replaced an entry under the same key is not
     * dropped by an older run finishing.
     */
    private final Map<String, FineAgentContext> runningAgentContexts = new ConcurrentHashMap<>();

    /**
     * Order matters here. The agent id is resolved first because resolveSession stores it on new
     * sessions and compares it against reused ones. The session id is written back to the request
     * because a new session supplies it. The context is registered before submission so abort can
     * find it, but it holds no "runningTask" until the final line runs.
     */
    @Override
    public void chat(AgentChatDTO request, SseEmitter sseEmitter) {
        validateChatRequest(request);
        request.setAgentId(resolveChatRequestAgentId(request));
        AgentSession session = resolveSession(request, sseEmitter);
        request.setSessionId(session.getSessionId());
        // For session "s1" and query "q7" the key is "s1:q7". A null queryId gives "s1:null".
        String taskKey = taskKey(request.getSessionId(), request.getQueryId());

        FineAgentContext agentContext = prepareRunningContext(request.getAgentId(), session, sseEmitter,
                AgentRunScene.FORMAL, taskKey);
        bindRunContext(agentContext, request.getQueryId(), request.getRunId(), request.getLastEventId());

        Future<?> future;
        try {
            future = executor.submit(() -> doChat(request, session, taskKey, agentContext));
        } catch (RejectedExecutionException e) {
            handleRejectedChatTask(request.getAgentId(), request.getSessionId(), request.getQueryId(),
                    taskKey, agentContext, e);
            throw new IllegalStateException("Agent chat is busy, please retry later", e);
        }
        agentContext.putRuntimeContext("runningTask", future);
    }

    /**
     * Plain concatenation, so null parts appear as the text "null".
     */
    private static String taskKey(String sessionId, String queryId) {
        return sessionId + ":" + queryId;
    }

    /**
     * Only resource-library file chat changes the agent id. Its parameters are parsed and
     * normalized as in doChat, and the library then picks the agent id from the requested one. Any
     * other request keeps its id unchanged.
     */
    private String resolveChatRequestAgentId(AgentChatDTO request) {
        if (!isResourceLibraryFileChat(request.getParameters())) {
            return request.getAgentId();
        }
        Map<String, Object> parameters = AgentChatBiResourceSupport.normalizeParameters(
                parameterParseService.parse(request.getParameters()), request.getUserAuthority());
        return resourceLibraryService.resolveFileChatDoraAgentId(request.getAgentId(), parameters,
                request.getUserAuthority());
    }

    /**
     * Applied after all other normalization in doChat. Non-file-chat parameters pass through as
     * they are, and file chat gets the library's runtime parameter map built against the final
     * session id.
     */
    private Map<String, Object> buildChatRuntimeParameters(AgentChatDTO request, AgentSession session,
            Map<String, Object> parameters) {
        if (!isResourceLibraryFileChat(parameters)) {
            return parameters;
        }
        return resourceLibraryService.buildFileChatRuntimeParameters(request.getAgentId(), session.getSessionId(),
                parameters, request.getUserAuthority());
    }

    /**
     * {"resourceLibrary": {"mode": "file_chat"}} gives true. A missing mode becomes the text
     * "null" through String.valueOf and gives false, as does a resourceLibrary value that is not a
     * Map.
     */
    private boolean isResourceLibraryFileChat(Map<String, Object> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return false;
        }
        Object raw = parameters.get(RESOURCE_LIBRARY_KEY);
        if (!(raw instanceof Map)) {
            return false;
        }
        return RESOURCE_LIBRARY_FILE_CHAT_MODE.equals(String.valueOf(((Map<?, ?>) raw).get("mode")));
    }

    /**
     * Runs on an executor thread. Any failure, including one from the access check, ends in a
     * catch block that answers on the stream. The finally block persists the session under the
     * best-known query id and unregisters this context whatever the outcome.
     */
    private void doChat(AgentChatDTO request, AgentSession session, String taskKey, FineAgentContext agentContext) {

        FineLoggerFactory.getLogger().info("doChat execute current thread: " + Thread.currentThread().getName());

        try {
            String agentId = request.getAgentId();
            AgentBean agentBean = agentAuthService.getAccessiblePublishedAgent(request.getUserAuthority(), agentId);
            // The locale is set before anything can fail, so the i18n error messages in the catch
            // blocks use the user's language.
            session.setUserLocale(request.getUserLocale());

            // New sessions are already named by resolveSession. This fills in reused sessions that
            // have no name yet.
            if (StringUtils.isEmpty(session.getName())) {
                session.setName(resolveSessionName(
                        request.getQuery(),
                        request.getFiles(),
                        request.getParameters()
                ));
            }

            Agent agent = agentExecutionSupport.resolveAgent(session, agentId, agentBean);
            agentExecutionSupport.applySessionLlmConfig(session, agentBean);

            // Normalization runs in a fixed order: BI resources, then quotes, then share
            // references, then file-chat runtime parameters. Each step receives the previous
            // step's output.
            Map<String, Object> parameters = AgentChatQuoteSupport.normalizeParameters(
                    AgentChatBiResourceSupport.normalizeParameters(
                            parameterParseService.parse(request.getParameters()), request.getUserAuthority()));
            parameters = AgentChatShareReferenceSupport.normalizeParameters(parameters, request.getUserAuthority());
            parameters = buildChatRuntimeParameters(request, session, parameters);
            AgentInput agentInput = agentExecutionSupport.buildAgentInput(
                    request.getQuery(), session.getSessionId(), request.getUserAuthority().getUserId(), parameters,
                    toFileMaps(request.getFiles()));

            FineLoggerFactory.getLogger().info("[AgentChat] Executing, agentId={}, sessionId={}",
                    agentId, session.getSessionId());

            agent.execute(agentInput, agentContext);

        } catch (AgentLlmConfigException exception) {
            FineLoggerFactory.getLogger().error("[AgentChat] LLM config invalid, agentId={}",
                    request.getAgentId(), exception);
            handleLlmConfigError(request.getQueryId(), request.getQuery(), request.getFiles(), request.getParameters(),
                    agentContext, session, true);
        } catch (DataCenterDashboardEsNotReadyException exception) {
            FineLoggerFactory.getLogger().error(
                    "[AgentChat] Dashboard search service unavailable, agentId={}", request.getAgentId(), exception);
            handleDashboardSearchUnavailableError(
                    request.getQueryId(), request.getQuery(), request.getFiles(), request.getParameters(),
                    agentContext, session, true);
        } catch (Throwable e) {
            // Here the error goes to the client via completeWithError rather than as a chat
            // message. completeWithError also swallows a failure of the emitter itself, so the
            // finally block still runs.
            FineLoggerFactory.getLogger().error("[AgentChat] Chat failed, agentId={}",
                    request.getAgentId(), e);
            FineAgentCoreBridgeSseEmitter bridgeEmitter =
                    (FineAgentCoreBridgeSseEmitter) agentContext.getRuntimeContext("bridgeSseEmitter");
            completeWithError(bridgeEmitter, e);
        } finally {
            // Persisting happens even after errors, so the synthetic error reply or partial
            // progress is kept against the resolved query id.
            agentExecutionSupport.persistSession(session, resolveMonitorQueryId(agentContext, request.getQueryId()));
            if (taskKey != null) {
                runningAgentContexts.remove(taskKey, agentContext);
            }
        }
    }

    /**
     * A requested session is reused only when it is found, owned by the user, and bound to the
     * same agent or to none. Otherwise a new session is created with the requested id passed
     * along, named from the input, bound to the agent, and its metadata saved.
     */
    private AgentSession resolveSession(AgentChatDTO request, SseEmitter sseEmitter) {
        String sessionId = request.getSessionId();
        if (sessionId != null && !sessionId.trim().isEmpty()) {
            AgentSession session = doraSessionService.getSessionAndReloadSse(sessionId, sseEmitter,
                    request.getUserAuthority());
            if (session != null && isValidSession(session, request.getAgentId(), request.getUserAuthority()
                    .getUserId())) {
                return session;
            }
        }
        AgentSession newSession = doraSessionService.createSession(request.getUserAuthority(), sessionId, sseEmitter);
        newSession.setName(resolveSessionName(
                request.getQuery(),
                request.getFiles(),
                request.getParameters()
        ));
        newSession.setAgentId(request.getAgentId());
        doraSessionService.saveSessionMeta(newSession);
        return newSession;
    }

    /**
     * Abort needs a session id plus at least one of queryId or runId. The run record is looked up
     * by runId, then as the active run for the session and query, then by the run id bound in the
     * context. If none is found and a runId was given, a RUNNING record is saved so the cancel can
     * still go out.
     */
    @Override
    public void abort(String sessionId, String queryId, String runId, UserAuthority userAuthority) {
        // && binds tighter than ||, so this rejects an empty sessionId, or a case where both
        // queryId and runId are empty. Session "s1" with queryId "" and runId "r9" passes.
        if (StringUtils.isEmpty(sessionId) || StringUtils.isEmpty(queryId) && StringUtils.isEmpty(runId)) {
            throw new IllegalArgumentException("sessionId and queryId/runId are required");
        }
        AgentSession session = doraSessionService.getSession(sessionId, userAuthority);
        // A missing or foreign session is ignored silently with a log line, not reported as an
        // error.
        if (session == null || !isOwner(session, userAuthority.getUserId())) {
            FineLoggerFactory.getLogger().info("[AgentChat] Abort ignored, session not found or not owner, sessionId={}", sessionId);
            return;
        }
        String key = findTaskKey(sessionId, queryId);
        FineAgentContext agentContext = key == null ? null : runningAgentContexts.get(key);
        DoraAgentRunRecord runRecord = StringUtils.isNotBlank(runId)
                ? runRegistry.findByRunId(runId)
                : runRegistry.findActive(sessionId, queryId);
        if ((runRecord == null || StringUtils.isBlank(runRecord.getRunId())) && agentContext != null) {
            String contextRunId = (String) agentContext.getRuntimeContext("agentCoreBridgeRunId");
            if (StringUtils.isNotBlank(contextRunId)) {
                runRecord = runRegistry.findByRunId(contextRunId);
            }
        }
        if ((runRecord == null || StringUtils.isBlank(runRecord.getRunId()))
                && StringUtils.isNotBlank(runId)) {
            runRecord = runRegistry.save(DoraAgentRunRecord.builder()
                    .sessionId(sessionId)
                    .queryId(queryId)
                    .runId(runId)
                    .userId(userAuthority.getUserId())
                    .status(DoraRunStatus.RUNNING)
                    .build());
        }
        // With no run id resolved, the method returns before touching the local context, emitter
        // or task.
        if (runRecord == null || StringUtils.isBlank(runRecord.getRunId())) {
            FineLoggerFactory.getLogger().info(
                    "[AgentChat] Abort ignored, no active AgentCoreBridge run found, sessionId={}, queryId={}, runId={}",
                    sessionId, queryId, runId);
            return;
        }

        FineLoggerFactory.getLogger().info(
                "[AgentChat] Aborting AgentCoreBridge run, sessionId={}, queryId={}, runId={}",
                sessionId, queryId, runRecord.getRunId());
        // The remote run is cancelled with reason "interrupt" before the local status changes to
        // INTERRUPTED. Only after that are the stream closed and the worker thread interrupted.
        bridgeConnector.cancelRun(sessionId, runRecord.getRunId(), "interrupt");
        runRegistry.updateStatus(runRecord.getRunId(), DoraRunStatus.INTERRUPTED);
        FineAgentCoreBridgeSseEmitter bridgeEmitter = agentContext == null
                ? null
                : (FineAgentCoreBridgeSseEmitter) agentContext.getRuntimeContext("bridgeSseEmitter");
        if (bridgeEmitter != null) {
            bridgeEmitter.complete();
        }

        Future<?> task = agentContext == null ? null : (Future<?>) agentContext.getRuntimeContext("runningTask");
        // cancel(true) interrupts the worker thread. A task that is already done is left alone.
        if (task != null && !task.isDone()) {
            task.cancel(true);
        }
        if (key != null) {
            // Like the task's own finally block, this drops the context only while it is still the
            // one registered under the key.
            runningAgentContexts.remove(key, agentContext);
        }
        if (agentContext != null) {
            monitorLogCollector.abort(agentContext);
        }
    }

    /**
     * A failure of the emitter itself is logged together with the original error and not rethrown,
     * so callers in catch paths carry on. A null emitter ends up in that same branch through the
     * resulting NullPointerException.
     */
    private void completeWithError(SseEmitter sseEmitter, Throwable e) {
        try {
            sseEmitter.completeWithError(e);
        } catch (Exception ignored) {
            FineLoggerFactory.getLogger().error("completeWithError exception", e);
        }
    }

    /**
     * A request that carries a runId may have no query, files, resources or quotes. Without a
     * runId, at least one of these is required.
     */
    private void validateChatRequest(AgentChatDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }
        if (request.getAgentId() == null || request.getAgentId().trim().isEmpty()) {
            throw new IllegalArgumentException("agentId is required");
        }
        if (StringUtils.isBlank(request.getRunId())
                && !hasRunnableInput(request.getQuery(), request.getFiles(), request.getParameters())) {
            throw new IllegalArgumentException("query is required");
        }
        if (request.getUserAuthority() == null) {
            throw new IllegalArgumentException("userAuthority is required");
        }
        if (request.getUserAuthority().getUserId() == null || request.getUserAuthority().getUserId().trim().isEmpty()) {
            throw new IllegalArgumentException("userId is required");
        }
    }

    /**
     * A session with no agent id accepts any agent. Otherwise its agent id must equal the
     * requested one exactly.
     */
    private boolean isValidSession(AgentSession session, String agentId, String userId) {
        return isOwner(session, userId)
                && (session.getAgentId() == null || session.getAgentId().equals(agentId));
    }

    /**
     * A null user id on either side counts as owned. For example, session user null with caller
     * "u1" gives true, while "u2" against "u1" gives false.
     */
    private boolean isOwner(AgentSession session, String userId) {
        if (session.getUserId() == null || userId == null) {
            return true;
        }
        return session.getUserId().equals(userId);
    }

    /**
     * Mirrors chat, with four differences: the agent comes from the request's bean, there is no
     * file-chat resolution, no run id or last event id is bound, and the preview pool and PREVIEW
     * scene are used.
     */
    @Override
    public void previewChat(AgentTestChatDTO request, SseEmitter sseEmitter) {
        validateTestChatRequest(request);
        AgentSession session = resolveTestSession(request, sseEmitter);
        request.setSessionId(session.getSessionId());
        String taskKey = taskKey(request.getSessionId(), request.getQueryId());

        FineAgentContext agentContext = prepareRunningContext(request.getAgentBean().getId(), session, sseEmitter,
                AgentRunScene.PREVIEW, taskKey);
        bindRunContext(agentContext, request.getQueryId(), null, null);

        Future<?> future;
        try {
            future = previewExecutor.submit(() -> doPreviewChat(request, session, taskKey, agentContext));
        } catch (RejectedExecutionException e) {
            handleRejectedChatTask(request.getAgentBean().getId(), request.getSessionId(),
                    request.getQueryId(), taskKey, agentContext, e);
            throw new IllegalStateException("Agent preview chat is busy, please retry later", e);
        }
        agentContext.putRuntimeContext("runningTask", future);
    }

    /**
     * Unlike doChat, this builds a fresh agent from the supplied bean on every call, does not
     * persist error history, and in its finally block marks chat history completed rather than
     * persisting the session.
     */
    private void doPreviewChat(AgentTestChatDTO request, AgentSession session, String taskKey,
            FineAgentContext agentContext) {
        FineLoggerFactory.getLogger().info(
                "[AgentChat] Test task started, agentId={}, sessionId={}, queryId={}, thread={}",
                request.getAgentBean().getId(), session.getSessionId(), request.getQueryId(),
                Thread.currentThread().getName());
        try {
            AgentBean agentBean = request.getAgentBean();
            String agentId = agentBean.getId();
            // The locale is overwritten only when the request supplies one, so a reused session
            // keeps its earlier locale otherwise.
            if (request.getUserLocale() != null) {
                session.setUserLocale(request.getUserLocale());
            }
            if (StringUtils.isEmpty(session.getName())) {
                session.setName(truncateSessionName(request.getQuery()));
            }
            Agent agent = agentExecutionSupport.buildAgent(agentBean);
            // Registered under the "@preview" suffix so it sits apart from the published agent
            // stored under the plain id.
            session.addAgent(agentId + "@preview", agent);
            // Clears any config left from an earlier turn, so the session ends up with only what
            // applySessionLlmConfig sets from this bean.
            session.setLlmConfig(null);
            agentExecutionSupport.applySessionLlmConfig(session, agentBean);
            Map<String, Object> parameters = AgentChatQuoteSupport.normalizeParameters(
                    AgentChatBiResourceSupport.normalizeParameters(
                            parameterParseService.parse(request.getParameters()), request.getUserAuthority()));
            parameters = AgentChatShareReferenceSupport.normalizeParameters(parameters, request.getUserAuthority());
            AgentInput agentInput = agentExecutionSupport.buildAgentInput(
                    request.getQuery(), session.getSessionId(), request.getUserAuthority().getUserId(), parameters,
                    toFileMaps(request.getFiles()));
            FineLoggerFactory.getLogger().info("[AgentChat] Test executing, agentId={}, sessionId={}",
                    agentId, session.getSessionId());
            agent.execute(agentInput, agentContext);
        } catch (AgentLlmConfigException exception) {
            FineLoggerFactory.getLogger().error("[AgentChat] Test LLM config invalid", exception);
            handleLlmConfigError(request.getQueryId(), request.getQuery(), request.getFiles(), request.getParameters(),
                    agentContext, session, false);
        } catch (DataCenterDashboardEsNotReadyException exception) {
            FineLoggerFactory.getLogger().error(
                    "[AgentChat] Test dashboard search service unavailable", exception);
            handleDashboardSearchUnavailableError(
                    request.getQueryId(), request.getQuery(), request.getFiles(), request.getParameters(),
                    agentContext, session, false);
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().error("[AgentChat] Test chat failed", e);
            FineAgentCoreBridgeSseEmitter bridgeEmitter =
                    (FineAgentCoreBridgeSseEmitter) agentContext.getRuntimeContext("bridgeSseEmitter");
            completeWithError(bridgeEmitter, e);
        } finally {
            if (session != null) {
                session.markChatHistoryCompleted(resolveMonitorQueryId(agentContext, request.getQueryId()));
            }
            if (taskKey != null) {
                runningAgentContexts.remove(taskKey, agentContext);
            }
        }
    }

    /**
     * A new session is named from the query alone, without the file, resource or quote fallbacks.
     * Its agent id and metadata are saved only when the bean is present, which
     * validateTestChatRequest has already ensured on the previewChat path.
     */
    private AgentSession resolveTestSession(AgentTestChatDTO request, SseEmitter sseEmitter) {
        String sessionId = request.getSessionId();
        if (sessionId != null && !sessionId.trim().isEmpty()) {
            AgentSession session = doraSessionService.getSessionAndReloadSse(sessionId, sseEmitter,
                    request.getUserAuthority());
            // A session the lookup returns is reused only when it belongs to the user. The agent
            // check of resolveSession is not applied here.
            if (session != null && isOwner(session, request.getUserAuthority().getUserId())) {
                return session;
            }
        }
        AgentSession newSession = doraSessionService.createSession(request.getUserAuthority(), sessionId, sseEmitter);
        newSession.setName(truncateSessionName(request.getQuery()));
        AgentBean agentBean = request.getAgentBean();
        if (agentBean != null) {
            newSession.setAgentId(agentBean.getId());
            doraSessionService.saveSessionMeta(newSession);
        }
        return newSession;
    }

    /**
     * Unlike validateChatRequest, there is no runId exemption, so a preview always needs runnable
     * input.
     */
    private void validateTestChatRequest(AgentTestChatDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }
        if (request.getAgentBean() == null) {
            throw new IllegalArgumentException("agentBean is required");
        }
        if (!hasRunnableInput(request.getQuery(), request.getFiles(), request.getParameters())) {
            throw new IllegalArgumentException("query is required");
        }
        if (request.getUserAuthority() == null) {
            throw new IllegalArgumentException("userAuthority is required");
        }
        if (request.getUserAuthority().getUserId() == null
                || request.getUserAuthority().getUserId().trim().isEmpty()) {
            throw new IllegalArgumentException("userId is required");
        }
    }

    /**
     * A null or empty list gives null, not an empty list. Null entries are skipped, so a list
     * holding only nulls gives an empty list. The path prefers the virtual path, and the markdown
     * path is added only when present.
     */
    private List<Map<String, Object>> toFileMaps(List<UploadFileItemDTO> files) {

        if (files == null || files.isEmpty()) {
            return null;
        } else {
            List<Map<String, Object>> result = new ArrayList<>();

            for (UploadFileItemDTO file : files) {
                if (file == null) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("filename", file.getFilename());
                map.put("size", parseUploadFileSize(file.getSize()));
                map.put("path", file.getVirtualPath() != null ? file.getVirtualPath() : file.getPath());
                if (file.getMarkdownVirtualPath() != null) {
                    map.put("markdown_virtual_path", file.getMarkdownVirtualPath());
                }
                result.add(map);
            }

            return result;
        }
    }

    /**
     * isNumeric accepts only digits, so "-5", "1.5" or " 12" give 0. A digit string beyond the
     * long range, such as twenty nines, passes isNumeric but fails parseLong, and is logged and
     * also gives 0.
     */
    private long parseUploadFileSize(String size) {
        if (StringUtils.isBlank(size) || !StringUtils.isNumeric(size)) {
            return 0L;
        }
        try {
            return Long.parseLong(size);
        } catch (NumberFormatException e) {
            FineLoggerFactory.getLogger().info("Upload file size is invalid, size={}", size);
            return 0L;
        }
    }

    /**
     * Precedence is the query id on the bridge monitor detail, then the monitor context's query
     * id, then the request's own id. Blank values at each step fall through to the next.
     */
    private String resolveMonitorQueryId(FineAgentContext agentContext, String fallbackQueryId) {
        if (agentContext != null) {
            BridgeMonitorRunDetail detail =
                    (BridgeMonitorRunDetail) agentContext.getRuntimeContext("bridgeMonitorDetail");
            if (detail != null && StringUtils.isNotBlank(detail.getQueryId())) {
                return detail.getQueryId();
            }
        }
        if (agentContext != null && agentContext.getMonitorContext() != null
                && StringUtils.isNotBlank(agentContext.getMonitorContext().getQueryId())) {
            return agentContext.getMonitorContext().getQueryId();
        }
        return fallbackQueryId;
    }

    /**
     * An exact "sessionId:queryId" match wins. Otherwise the keys under "sessionId:" are scanned.
     * When a queryId is given, contexts bound to a different queryId are skipped, but contexts
     * with no bound queryId still count. A second match makes the result ambiguous and gives null,
     * so with keys "s1:q1" and "s1:q2" and a blank queryId nothing is returned.
     */
    private String findTaskKey(String sessionId, String queryId) {
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }
        if (StringUtils.isNotBlank(queryId)) {
            String exactKey = taskKey(sessionId, queryId);
            if (runningAgentContexts.containsKey(exactKey)) {
                return exactKey;
            }
        }
        String prefix = sessionId + ":";
        String matchedKey = null;
        for (String key : runningAgentContexts.keySet()) {
            if (!key.startsWith(prefix)) {
                continue;
            }
            if (StringUtils.isNotBlank(queryId)) {
                FineAgentContext context = runningAgentContexts.get(key);
                Object boundQueryId = context == null ? null : context.getRuntimeContext("queryId");
                if (boundQueryId != null && !queryId.equals(boundQueryId)) {
                    continue;
                }
            }
            if (matchedKey != null) {
                return null;
            }
            matchedKey = key;
        }
        return matchedKey;
    }

    /**
     * One random answer id is shared by the persisted AI message and the streamed one, so both
     * carry the same id. persistHistory is true for formal chat and false for previews.
     */
    private void handleLlmConfigError(String queryId, String query, List<UploadFileItemDTO> files,
            Map<String, Object> parameters,
            FineAgentContext agentContext, AgentSession session, boolean persistHistory) {
        String message = resolveLlmConfigErrorMessage(session);
        String answerMessageId = UUID.randomUUID().toString();
        if (persistHistory) {
            appendLlmConfigErrorHistory(session, queryId, query, files, parameters, answerMessageId, message);
        }
        emitLlmConfigErrorMessages(agentContext, queryId, query, files, parameters, answerMessageId, message);
    }

    /**
     * Follows the same persist-then-emit path as the LLM-config error and reuses its helpers,
     * changing only the message text.
     */
    private void handleDashboardSearchUnavailableError(String queryId, String query,
            List<UploadFileItemDTO> files, Map<String, Object> parameters, FineAgentContext agentContext,
            AgentSession session, boolean persistHistory) {
        String message = DoraI18nUtils.getText(
                session == null ? null : session.getUserLocale(), DASHBOARD_SEARCH_UNAVAILABLE_MESSAGE_KEY);
        String answerMessageId = UUID.randomUUID().toString();
        if (persistHistory) {
            appendLlmConfigErrorHistory(session, queryId, query, files, parameters, answerMessageId, message);
        }
        emitLlmConfigErrorMessages(agentContext, queryId, query, files, parameters, answerMessageId, message);
    }

    private String resolveLlmConfigErrorMessage(AgentSession session) {
        return DoraI18nUtils.getText(session == null ? null : session.getUserLocale(),
                LLM_CONFIG_MISSING_MESSAGE_KEY);
    }

    /**
     * Nothing is stored without a session id. The human turn is stored only when there was
     * runnable input. An append failure is only logged, so the caller still streams the reply
     * afterwards.
     */
    private void appendLlmConfigErrorHistory(AgentSession session, String queryId, String query,
            List<UploadFileItemDTO> files, Map<String, Object> parameters, String answerMessageId, String message) {
        if (session == null || StringUtils.isBlank(session.getSessionId())) {
            return;
        }
        List<AgentCoreBridgeAppendMessage> messages = new ArrayList<>();
        if (hasRunnableInput(query, files, parameters)) {
            messages.add(AgentCoreBridgeAppendMessage.builder()
                    .type(MESSAGE_TYPE_HUMAN)
                    .id(queryId)
                    .content(StringUtils.isBlank(query) ? "" : query)
                    .additionalKwargs(buildHumanMessageAdditionalKwargs(files, parameters))
                    .build());
        }
        messages.add(AgentCoreBridgeAppendMessage.builder()
                .type(MESSAGE_TYPE_AI)
                .id(answerMessageId)
                .content(message)
                .additionalKwargs(new HashMap<>())
                .build());
        AgentCoreBridgeAppendMessagesRequest request = AgentCoreBridgeAppendMessagesRequest.builder()
                .messages(messages)
                .metadata(new HashMap<>())
                .build();
        try {
            bridgeConnector.appendThreadMessages(session.getSessionId(), request);
        } catch (Exception exception) {
            FineLoggerFactory.getLogger().error("Append LLM config error history failed, sessionId={}",
                    session.getSessionId(), exception);
        }
    }

    /**
     * A blank name, including null, is returned as is. Otherwise the name is trimmed and cut to
     * 100 characters, so a 130-character query keeps its first 100.
     */
    private String truncateSessionName(String name) {
        if (StringUtils.isBlank(name)) {
            return name;
        }
        return StringUtils.left(name.trim(), MAX_SESSION_NAME_LENGTH);
    }

    /**
     * The first usable source wins: the query, then the first file with a filename, then the first
     * public resource with a name, then the first quote's sourceName or, failing that, its text.
     * An empty string is returned when none of these gives a name.
     */
    private String resolveSessionName(String query, List<UploadFileItemDTO> files, Map<String, Object> parameters) {
        if (StringUtils.isNotBlank(query)) {
            return truncateSessionName(query);
        }
        if (files != null) {
            for (UploadFileItemDTO file : files) {
                if (file != null && StringUtils.isNotBlank(file.getFilename())) {
                    return truncateSessionName(file.getFilename());
                }
            }
        }
        for (Map<String, Object> resource : AgentChatBiResourceSupport.extractPublicResources(parameters)) {
            String name = stringValue(resource.get("name"));
            if (StringUtils.isNotBlank(name)) {
                return truncateSessionName(name);
            }
        }
        for (Map<String, Object> quote : AgentChatQuoteSupport.extractPublicQuotes(parameters)) {
            String name = stringValue(quote.get("sourceName"));
            if (StringUtils.isBlank(name)) {
                name = stringValue(quote.get("text"));
            }
            if (StringUtils.isNotBlank(name)) {
                return truncateSessionName(name);
            }
        }
        return "";
    }

    /**
     * Input is runnable when any of four sources is non-empty: query text, an uploaded file list,
     * public BI resources or public quotes.
     */
    private boolean hasRunnableInput(String query, List<UploadFileItemDTO> files, Map<String, Object> parameters) {
        return StringUtils.isNotBlank(query)
                || (files != null && !files.isEmpty())
                || !AgentChatBiResourceSupport.extractPublicResources(parameters).isEmpty()
                || !AgentChatQuoteSupport.extractPublicQuotes(parameters).isEmpty();
    }

    private String stringValue(Object value) {
        return value == null ? null : String.valueOf(value).trim();
    }

    /**
     * Each key is added only when it has content, so a plain text query gives an empty map.
     */
    private Map<String, Object> buildHumanMessageAdditionalKwargs(List<UploadFileItemDTO> files,
            Map<String, Object> parameters) {
        Map<String, Object> additionalKwargs = new HashMap<>();
        List<Map<String, Object>> fileMaps = toFileMaps(files);
        if (fileMaps != null && !fileMaps.isEmpty()) {
            additionalKwargs.put("files", fileMaps);
        }
        List<Map<String, Object>> resources = AgentChatBiResourceSupport.extractPublicResources(parameters);
        if (!resources.isEmpty()) {
            additionalKwargs.put("resources", resources);
        }
        Map<String, Object> biResourceScope = AgentChatBiResourceSupport.extractPublicBiResourceScope(parameters);
        if (biResourceScope != null) {
            additionalKwargs.put("biResourceScope", biResourceScope);
        }
        List<Map<String, Object>> quotes = AgentChatQuoteSupport.extractPublicQuotes(parameters);
        if (!quotes.isEmpty()) {
            additionalKwargs.put("quotes", quotes);
        }
        return additionalKwargs;
    }

    /**
     * Events go out in a fixed order: the human turn when there was input, then the AI reply, then
     * an "end" event, then the stream is completed. Without a bridge emitter nothing is sent.
     * Every event gets its own random id.
     */
    private void emitLlmConfigErrorMessages(FineAgentContext agentContext, String queryId, String query,
            List<UploadFileItemDTO> files, Map<String, Object> parameters,
            String answerMessageId, String message) {
        FineAgentCoreBridgeSseEmitter bridgeEmitter = agentContext == null
                ? null
                : (FineAgentCoreBridgeSseEmitter) agentContext.getRuntimeContext("bridgeSseEmitter");
        if (bridgeEmitter == null) {
            return;
        }
        if (hasRunnableInput(query, files, parameters)) {
            bridgeEmitter.send(buildMessageEvent(buildHumanSseMessage(queryId, query, files,
                    parameters)));
        }
        bridgeEmitter.send(buildMessageEvent(buildAiSseMessage(answerMessageId, message)));
        bridgeEmitter.send(new AgentCoreBridgeSseEvent(SSE_EVENT_END, new HashMap<>(),
                UUID.randomUUID().toString()));
        bridgeEmitter.complete();
    }

    /**
     * The event data is a two-element list: the message followed by an empty map.
     */
    private AgentCoreBridgeSseEvent buildMessageEvent(Map<String, Object> message) {
        List<Object> data = new ArrayList<>();
        data.add(message);
        data.add(new HashMap<String, Object>());
        return new AgentCoreBridgeSseEvent(SSE_EVENT_MESSAGES, data, UUID.randomUUID().toString());
    }

    /**
     * Carries the same fields as the persisted human message, but under the SSE key
     * "additional_kwargs".
     */
    private Map<String, Object> buildHumanSseMessage(String queryId, String query,
            List<UploadFileItemDTO> files, Map<String, Object> parameters) {
        Map<String, Object> message = new HashMap<>();
        message.put("type", MESSAGE_TYPE_HUMAN);
        message.put("id", queryId);
        message.put("content", StringUtils.isBlank(query) ? "" : query);
        message.put("additional_kwargs", buildHumanMessageAdditionalKwargs(files, parameters));
        return message;
    }

    private Map<String, Object> buildAiSseMessage(String messageId, String content) {
        Map<String, Object> message = new HashMap<>();
        message.put("type", SSE_MESSAGE_TYPE_AI);
        message.put("id", messageId);
        message.put("content", content);
        message.put("additional_kwargs", new HashMap<>());
        return message;
    }

    /**
     * The context starts bound to the session, with a bridge emitter wrapping the raw one whose
     * trace knows only the session id so far. put replaces any context already registered under
     * the same key.
     */
    private FineAgentContext prepareRunningContext(String agentId, AgentSession session, SseEmitter sseEmitter,
            AgentRunScene runScene, String taskKey) {
        FineAgentContext agentContext = new FineAgentContext(agentId, session, Collections.emptyList(), null, null,
                null);
        FineAgentCoreBridgeSseEmitter bridgeEmitter = new FineAgentCoreBridgeSseEmitter(sseEmitter);
        bridgeEmitter.updateTraceContext(session.getSessionId(), null, null, null);
        agentContext.putRuntimeContext("bridgeSseEmitter", bridgeEmitter);
        agentContext.putRuntimeContext("agentRunScene", runScene);
        runningAgentContexts.put(taskKey, agentContext);
        return agentContext;
    }

    /**
     * Only non-blank ids are stored in the runtime context. The stored "queryId" is what
     * findTaskKey compares against. The emitter's trace is updated with all four values as given,
     * blanks included.
     */
    private void bindRunContext(FineAgentContext agentContext, String queryId, String runId,
            String lastEventId) {
        if (agentContext == null) {
            return;
        }
        if (StringUtils.isNotBlank(queryId)) {
            agentContext.putRuntimeContext("queryId", queryId);
        }
        if (StringUtils.isNotBlank(runId)) {
            agentContext.putRuntimeContext("agentCoreBridgeRunId", runId);
        }
        if (StringUtils.isNotBlank(lastEventId)) {
            agentContext.putRuntimeContext("agentCoreBridgeLastEventId", lastEventId);
        }
        FineAgentCoreBridgeSseEmitter bridgeEmitter =
                (FineAgentCoreBridgeSseEmitter) agentContext.getRuntimeContext("bridgeSseEmitter");
        if (bridgeEmitter != null) {
            String sessionId = agentContext.getSession() == null ? null : agentContext.getSession().getSessionId();
            bridgeEmitter.updateTraceContext(sessionId, queryId, runId, lastEventId);
        }
    }

    /**
     * Undoes prepareRunningContext for a task that never started: it unregisters the context and
     * closes the stream with the rejection. The caller then throws.
     */
    private void handleRejectedChatTask(String agentId, String sessionId, String queryId, String taskKey,
            FineAgentContext agentContext, RejectedExecutionException e) {
        FineLoggerFactory.getLogger().error(
                "[AgentChat] Chat task rejected, agentId={}, sessionId={}, queryId={}",
                agentId, sessionId, queryId, e);
        if (taskKey != null) {
            runningAgentContexts.remove(taskKey, agentContext);
        }
        FineAgentCoreBridgeSseEmitter bridgeEmitter = agentContext == null
                ? null
                : (FineAgentCoreBridgeSseEmitter) agentContext.getRuntimeContext("bridgeSseEmitter");
        if (bridgeEmitter != null) {
            completeWithError(bridgeEmitter, e);
        }
    }
}
