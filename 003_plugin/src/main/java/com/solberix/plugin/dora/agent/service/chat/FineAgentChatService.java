/*
 * Runs agent chat requests from start to finish. chat and previewChat validate the request, find
 * or create a session, and build a FineAgentContext that wraps the SseEmitter in a
 * FineAgentCoreBridgeSseEmitter. They register that context in runningAgentContexts under a
 * sessionId:queryId key and submit a worker to a thread pool, with formal chat and preview using
 * different executors. The workers resolve or build the agent, apply the LLM config, turn
 * parameters and uploads into an AgentInput and execute it; an LLM config failure becomes a
 * localized AI reply on the stream, and any other failure ends the stream with an error. abort
 * finds the run record and the registered context, cancels the remote run, closes the stream,
 * interrupts the worker and drops the context, with the runtime keys bridgeSseEmitter,
 * runningTask, queryId and agentCoreBridgeRunId shared between these methods.
 */
package com.solberix.plugin.dora.agent.service.chat;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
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
import com.solberix.plugin.dora.agent.service.chat.run.DoraAgentRunRecord;
import com.solberix.plugin.dora.agent.service.chat.run.DoraAgentRunRegistry;
import com.solberix.plugin.dora.agent.service.chat.run.DoraRunStatus;
import com.solberix.plugin.dora.agent.service.dto.UploadFileItemDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.AgentChatDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.AgentTestChatDTO;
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
 * Agent Chat Service 实现
 * 负责聊天对话的完整生命周期管理，包括会话管理、智能体执行、LLM 配置注入和输出发送
 *
 */
@AutoBind
public class FineAgentChatService implements AgentChatService {

    /**
     * i18n key that resolveLlmConfigErrorMessage looks up with the session's locale to build the
     * reply text sent when the agent's LLM config is rejected.
     */
    private static final String LLM_CONFIG_MISSING_MESSAGE_KEY = "Fine-Plugin-ChatBI_Dora_Agent_Llm_Config_Missing";
    /**
     * Event names and message type values used only by the LLM config error path. A human message
     * is tagged human both in history and on SSE, while the AI reply is ai in appended history but
     * AIMessage in the SSE payload.
     */
    private static final String SSE_EVENT_MESSAGES = "messages";
    private static final String SSE_EVENT_END = "end";
    private static final String MESSAGE_TYPE_HUMAN = "human";
    private static final String MESSAGE_TYPE_AI = "ai";
    private static final String SSE_MESSAGE_TYPE_AI = "AIMessage";

    /**
     * Upper bound used by truncateSessionName, so a session name is at most 100 characters of the
     * trimmed query.
     */
    private static final int MAX_SESSION_NAME_LENGTH = 100;

    /**
     * Agent Service 实例
     */
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);

    /**
     * Dora Session Service 实例
     */
    private final DoraSessionService doraSessionService = ConversationContext.getBean(DoraSessionService.class);

    private final AgentExecutionSupporter agentExecutionSupport = ConversationContext.getBean(AgentExecutionSupporter.class);

    private final AgentCoreBridgeConnector bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);

    private final DoraAgentRunRegistry runRegistry = ConversationContext.getBean(DoraAgentRunRegistry.class);

    private final AgentChatParameterParseService parameterParseService = ConversationContext.getBean(AgentChatParameterParseService.class);

    private final AgentAuthService agentAuthService = ConversationContext.getBean(AgentAuthService.class);

    /**
     * Formal chats are submitted here and previews to previewExecutor. When submit rejects a task,
     * chat and previewChat clean up the registered context and throw IllegalStateException to
     * their caller.
     */
    private final ExecutorService executor = ConversationThreadPoolManager.AGENT_CHAT.getConversationTreadPool().getExecutor();

    private final ExecutorService previewExecutor =
            ConversationThreadPoolManager.AGENT_PREVIEW_CHAT.getConversationTreadPool().getExecutor();

    /**
     * Notified by aboutRun with the context of a run that has just been aborted.
     */
    private final MonitorLogCollector monitorLogCollector = new MonitorLogCollector(ConversationContext.getBean(MonitorRecorder.class));

    /**
     * In-flight contexts keyed by sessionId:queryId, added in prepareRunningContext. Every removal
     * uses the two-argument remove, which deletes only if the key still maps to that same context,
     * so a finishing task cannot drop a newer context registered under the same key. Request
     * threads add and read entries while worker threads remove them.
     */
    private final Map<String, FineAgentContext> runningAgentContexts = new ConcurrentHashMap<>();

    /**
     * Returns as soon as the task is queued, and all output reaches the client asynchronously
     * through the wrapped emitter. Validation failures throw IllegalArgumentException before any
     * context is registered.
     */
    @Override
    public void chat(AgentChatDTO request, SseEmitter sseEmitter) {
        // 1. 参数校验
        validateChatRequest(request);

        // 2. 获取或创建会话。续接场景优先复用原 sessionId。
        AgentSession session = resolveSession(request, sseEmitter);
        // The resolved session's id may differ from the requested one or fill in a missing one, so
        // the request is rewritten before the task key and the worker read it.
        request.setSessionId(session.getSessionId());

        // 3. 生成任务标识，上下文按此登记到 runningAgentContexts，用于 abort 时查找
        String taskKey = taskKey(request.getSessionId(), request.getQueryId());

        // 4. 准备运行时上下文，SSE 输出由 FineAgentCoreBridgeSseEmitter 统一发送。
        FineAgentContext agentContext = prepareRunningContext(
                request.getAgentId(),
                session,
                sseEmitter,
                AgentRunScene.FORMAL,
                taskKey);
        // Formal chat binds runId and lastEventId so a reconnect request can resume an existing
        // run; previewChat passes null for both.
        bindRunContext(agentContext, request.getQueryId(), request.getRunId(), request.getLastEventId());

        // 5. 在线程中执行
        Future<?> future;
        // The context is already registered at this point, so a rejected submit must undo that
        // registration. handleRejectedChatTask does this before the IllegalStateException reaches
        // the caller.
        try {
            future = executor.submit(() -> doChat(request, session, taskKey, agentContext));
        } catch (RejectedExecutionException e) {
            handleRejectedChatTask(request.getAgentId(), request.getSessionId(), request.getQueryId(), taskKey, agentContext, e);
            throw new IllegalStateException("Agent chat is busy, please retry later", e);
        }
        // Stored only after submit returns; from then on abort can find the Future under
        // runningTask and interrupt the worker.
        agentContext.putRuntimeContext("runningTask", future);
    }

    /**
     * 生成任务唯一标识
     */
    private static String taskKey(String sessionId, String queryId) {
        // Example: session s1 and query q7 give "s1:q7". findTaskKey relies on the "sessionId:"
        // prefix to scan the tasks of one session.
        return sessionId + ":" + queryId;
    }

    /**
     * 执行聊天逻辑
     * 包含完整的业务流程：会话管理、智能体执行、LLM 配置注入、输出发送
     */
    private void doChat(AgentChatDTO request, AgentSession session, String taskKey, FineAgentContext agentContext) {
        FineLoggerFactory.getLogger().info("doChat execute current thread: " + Thread.currentThread().getName());

        try {
            // 1. 获取 agentId 并查询当前用户可访问的已发布智能体
            String agentId = request.getAgentId();
            // Any failure while checking access falls into the generic catch below and ends the
            // stream with an error, unless it is an AgentLlmConfigException.
            AgentBean agentBean = agentAuthService.getAccessiblePublishedAgent(request.getUserAuthority(), agentId);

            // 2. 更新会话信息并构建或获取智能体实例
            session.setUserLocale(request.getUserLocale());
            // A reused session keeps its existing name, and only an unnamed one takes the
            // truncated query. truncateSessionName returns a blank or null query unchanged, which
            // covers resume requests without a query.
            if (StringUtils.isEmpty(session.getName())) {
                session.setName(truncateSessionName(request.getQuery()));
            }

            // From this point any AgentLlmConfigException, including one from
            // applySessionLlmConfig, is answered with a localized reply instead of ending the
            // stream with an error.
            Agent agent = agentExecutionSupport.resolveAgent(session, agentId, agentBean);

            // 3. 构建 agent 运行配置并执行
            agentExecutionSupport.applySessionLlmConfig(session, agentBean);
            // Parameters are parsed inside the try, so a parse failure is reported on the stream
            // rather than thrown to the HTTP caller.
            Map<String, Object> parameters = parameterParseService.parse(request.getParameters());
            AgentInput agentInput = agentExecutionSupport.buildAgentInput(
                    request.getQuery(),
                    session.getSessionId(),
                    request.getUserAuthority().getUserId(),
                    parameters,
                    toFileMaps(request.getFiles()));
            FineLoggerFactory.getLogger().info("[AgentChat] Executing, agentId={}, sessionId={}", agentId, session.getSessionId());
            // Runs the agent on this worker thread. Streamed output goes through the
            // bridgeSseEmitter held in agentContext, and abort can interrupt this thread through
            // the stored Future.
            agent.execute(agentInput, agentContext);
        } catch (AgentLlmConfigException exception) {
            FineLoggerFactory.getLogger().error("[AgentChat] LLM config invalid, agentId={}", request.getAgentId(), exception);
            // true means the question and the error reply are also appended to the remote thread
            // history; preview passes false.
            handleLlmConfigError(request.getQueryId(), request.getQuery(), request.getFiles(), agentContext, session, true);
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().error("[AgentChat] Chat failed, agentId={}", request.getAgentId(), e);
            FineAgentCoreBridgeSseEmitter bridgeEmitter =
                    (FineAgentCoreBridgeSseEmitter) agentContext.getRuntimeContext("bridgeSseEmitter");
            // Ends the client stream with the throwable so the front end sees the failure;
            // completeWithError logs rather than rethrows its own errors, so the finally block
            // still runs.
            completeWithError(bridgeEmitter, e);
        } finally {
            // doChat 里保存一次会话
            agentExecutionSupport.persistSession(session, resolveMonitorQueryId(agentContext, request.getQueryId()));
            // finish 的时候移除
            if (taskKey != null) {
                // Runs on success, on failure and after an interrupt. The conditional remove
                // leaves alone a context that abort or a newer request has already replaced under
                // this key.
                runningAgentContexts.remove(taskKey, agentContext);
            }
        }
    }

    /**
     * 获取或创建会话
     * 如果传入 sessionId，尝试恢复旧会话；如果找不到、不属于当前用户或智能体，或传入的 sessionId 为空/null，创建新会话
     *
     * @param request 请求对象
     * @param sseEmitter SSE 发射器
     * @return 获取或创建的会话
     */
    private AgentSession resolveSession(AgentChatDTO request, SseEmitter sseEmitter) {
        String sessionId = request.getSessionId();
        // A blank or null id skips the lookup; that same id, possibly null, is still passed to
        // createSession below.
        if (sessionId != null && !sessionId.trim().isEmpty()) {
            AgentSession session = doraSessionService.getSessionAndReloadSse(sessionId, sseEmitter, request.getUserAuthority());
            if (session != null && isValidSession(session, request.getAgentId(), request.getUserAuthority().getUserId())) {
                return session;
            }
        }

        AgentSession newSession = doraSessionService.createSession(request.getUserAuthority(), sessionId, sseEmitter);
        newSession.setName(truncateSessionName(request.getQuery()));
        newSession.setAgentId(request.getAgentId());

        // Metadata is saved right away, so the new name and agentId are stored before the worker
        // starts.
        doraSessionService.saveSessionMeta(newSession);

        return newSession;
    }

    /**
     * 用户中止智能体的执行
     *
     * @param sessionId 会话ID
     * @param queryId 查询ID（可为空）
     * @param runId AgentCoreBridge运行ID（可为空，用于正在创建run但尚未完成状态入库的场景）
     * @param userAuthority 当前用户权限
     */
    @Override
    public void abort(String sessionId, String queryId, String runId, UserAuthority userAuthority) {
        // Needs a session plus at least one of queryId or runId. For example, sessionId s1 with
        // only runId r9 is accepted, while sessionId s1 alone is rejected.
        if (StringUtils.isEmpty(sessionId) || (StringUtils.isEmpty(queryId) && StringUtils.isEmpty(runId))) {
            throw new IllegalArgumentException("sessionId and queryId/runId are required");
        }

        AgentSession session = doraSessionService.getSession(sessionId, userAuthority);

        // A missing or foreign session is ignored quietly rather than raising an error; isOwner
        // counts a null user id on either side as a match.
        if (session == null || !isOwner(session, userAuthority.getUserId())) {
            FineLoggerFactory.getLogger().info("[AgentChat] Abort ignored, session not found or not owner, sessionId={}", sessionId);
            return;
        }

        // May be null when no single running task matches; aboutRun then works from run records
        // alone.
        String key = findTaskKey(sessionId, queryId);
        aboutRun(sessionId, queryId, runId, key, userAuthority.getUserId());
    }

    /**
     * Looks for the remote run in this order: the explicit runId, the registry's active run for
     * the session and query, then the runId bound in the local context. Once the run is confirmed
     * to belong to the session, it cancels the remote run, marks it INTERRUPTED, completes the
     * stream, interrupts the worker, unregisters the context and notifies the monitor collector.
     */
    private void aboutRun(String sessionId, String queryId, String runId, String key, String userId) {
        FineAgentContext agentContext = key == null ? null : runningAgentContexts.get(key);
        // 优先按前端显式传入的 runId 查询，适用于 run 刚创建但状态尚未落库的场景。
        DoraAgentRunRecord runRecord = StringUtils.isNotBlank(runId)
                ? runRegistry.findByRunId(runId)
                : runRegistry.findActive(sessionId, queryId);
        if ((runRecord == null || StringUtils.isBlank(runRecord.getRunId())) && agentContext != null) {
            // 从运行上下文兜底拿一次 runId。
            String contextRunId = (String) agentContext.getRuntimeContext("agentCoreBridgeRunId");
            if (StringUtils.isNotBlank(contextRunId)) {
                runRecord = runRegistry.findByRunId(contextRunId);
            }
        }
        // A run record that belongs to another session stops the abort before anything is
        // cancelled, so a runId cannot reach a run outside the caller's own session.
        if (runRecord != null && !StringUtils.equals(sessionId, runRecord.getSessionId())) {
            FineLoggerFactory.getLogger().info("[AgentChat] Abort ignored, run does not belong to session, sessionId={}, queryId={}, runId={}", sessionId, queryId, runId);
            return;
        }
        // Only an explicit runId can create a record here. A runId read from the context that has
        // no registry record is not saved, so the abort is then ignored.
        if ((runRecord == null || StringUtils.isBlank(runRecord.getRunId())) && StringUtils.isNotBlank(runId)) {
            // active run 记录还没落库时，按传入的 runId 补一条运行中记录再中断。
            runRecord = runRegistry.save(DoraAgentRunRecord.builder()
                    .sessionId(sessionId)
                    .queryId(queryId)
                    .runId(runId)
                    .userId(userId)
                    .status(DoraRunStatus.RUNNING)
                    .build());
        }
        if (runRecord == null || StringUtils.isBlank(runRecord.getRunId())) {
            FineLoggerFactory.getLogger().info("[AgentChat] Abort ignored, no active AgentCoreBridge run found, sessionId={}, queryId={}, runId={}", sessionId, queryId, runId);
            return;
        }

        FineLoggerFactory.getLogger().info("[AgentChat] Aborting AgentCoreBridge run, sessionId={}, queryId={}, runId={}", sessionId, queryId, runRecord.getRunId());
        // 调用AgentCore中断Run，而不是只中断浏览器连接。
        bridgeConnector.cancelRun(sessionId, runRecord.getRunId(), "interrupt");
        // Set only after cancelRun returns. If cancelRun throws, this status update and the local
        // cleanup below are skipped and the exception propagates to abort's caller.
        runRegistry.updateStatus(runRecord.getRunId(), DoraRunStatus.INTERRUPTED);
        FineAgentCoreBridgeSseEmitter bridgeEmitter = agentContext == null
                ? null
                : (FineAgentCoreBridgeSseEmitter) agentContext.getRuntimeContext("bridgeSseEmitter");
        if (bridgeEmitter != null) {
            // Completing the wrapper ends the client stream before the worker is cancelled.
            bridgeEmitter.complete();
        }
        Future<?> task = agentContext == null ? null : (Future<?>) agentContext.getRuntimeContext("runningTask");
        if (task != null && !task.isDone()) {
            // cancel(true) interrupts the thread running doChat or doPreviewChat. Its finally
            // block still runs and removes the context again, which the conditional remove below
            // tolerates.
            task.cancel(true);
        }
        if (key != null) {
            runningAgentContexts.remove(key, agentContext);
        }
        if (agentContext != null) {
            monitorLogCollector.abort(agentContext);
        }
    }

    /**
     * 完成 SSE 连接的错误处理
     *
     * @param sseEmitter SSE 发射器
     * @param e 异常
     */
    private void completeWithError(SseEmitter sseEmitter, Throwable e) {
        // Exceptions from completing are logged, not rethrown, so the worker's finally block and
        // the rejection cleanup carry on.
        try {
            sseEmitter.completeWithError(e);
        } catch (Exception ignored) {
            FineLoggerFactory.getLogger().error("completeWithError exception", e);
        }
    }

    /**
     * 校验聊天请求参数
     *
     * @param request 请求对象
     * @throws IllegalArgumentException 如果参数不合法
     */
    private void validateChatRequest(AgentChatDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }
        if (request.getAgentId() == null || request.getAgentId().trim().isEmpty()) {
            throw new IllegalArgumentException("agentId is required");
        }
        // runId 存在时表示当前请求是断线续接，此时不强制要求 query 非空。
        if (!StringUtils.isBlank(request.getRunId())) {
            // runId 存在时表示续接，query可以为空
        } else if (request.getQuery() == null || request.getQuery().trim().isEmpty()) {
            throw new IllegalArgumentException("query is required");
        }
        if (request.getUserAuthority() == null) {
            throw new IllegalArgumentException("userAuthority is required");
        }
        // A whitespace-only userId counts as missing, the same as a null one.
        if (request.getUserAuthority().getUserId() == null || request.getUserAuthority().getUserId().trim().isEmpty()) {
            throw new IllegalArgumentException("userId is required");
        }
    }

    /**
     * 检查会话是否有效（属于当前用户且属于当前智能体）
     * @param session 要检查的会话
     * @param agentId 当前智能体ID
     * @param userId 当前用户ID
     * @return 如果会话有效返回 true，否则返回 false
     */
    private boolean isValidSession(AgentSession session, String agentId, String userId) {
        // A session with no agentId yet accepts any agent. For example, a stored agentId of null
        // with request a1 is valid, while a stored a2 with request a1 is not.
        return isOwner(session, userId) && (session.getAgentId() == null || session.getAgentId().equals(agentId));
    }

    /**
     * 检查会话是否属于当前用户
     * 会话 userId 或当前 userId 为 null 时视为属于当前用户
     *
     * @param session 要检查的会话
     * @param userId 当前用户ID
     * @return 如果会话属于当前用户返回 true，否则返回 false
     */
    private boolean isOwner(AgentSession session, String userId) {
        if (session.getUserId() != null && userId != null) {
            return session.getUserId().equals(userId);
        }
        return true;
    }

    /**
     * 执行自定义智能体测试对话
     *
     * @param request 测试对话请求（包含 AgentBean 而非 agentId）
     * @param sseEmitter SSE 发射器
     */
    @Override
    public void previewChat(AgentTestChatDTO request, SseEmitter sseEmitter) {
        // Mirrors chat, but it takes an unsaved AgentBean, runs in the PREVIEW scene on
        // previewExecutor and binds no runId or lastEventId, so a preview cannot resume an earlier
        // run.
        validateTestChatRequest(request);

        AgentSession session = resolveTestSession(request, sseEmitter);
        request.setSessionId(session.getSessionId());

        String taskKey = taskKey(request.getSessionId(), request.getQueryId());
        FineAgentContext agentContext = prepareRunningContext(
                request.getAgentBean().getId(),
                session,
                sseEmitter,
                AgentRunScene.PREVIEW,
                taskKey);
        bindRunContext(agentContext, request.getQueryId(), null, null);

        Future<?> future;
        try {
            future = previewExecutor.submit(() -> doPreviewChat(request, session, taskKey, agentContext));
        } catch (RejectedExecutionException e) {
            handleRejectedChatTask(request.getAgentBean().getId(), request.getSessionId(), request.getQueryId(), taskKey, agentContext, e);
            throw new IllegalStateException("Agent preview chat is busy, please retry later", e);
        }
        agentContext.putRuntimeContext("runningTask", future);
    }

    /**
     * 执行测试对话逻辑（可中断版本）
     */
    private void doPreviewChat(AgentTestChatDTO request, AgentSession session, String taskKey, FineAgentContext agentContext) {
        FineLoggerFactory.getLogger().info("[AgentChat] Test task started, agentId={}, sessionId={}, queryId={}, thread={}",
                request.getAgentBean().getId(), session.getSessionId(), request.getQueryId(), Thread.currentThread().getName());
        try {
            AgentBean agentBean = request.getAgentBean();
            String agentId = agentBean.getId();

            // Unlike doChat, a null locale leaves the session's existing locale in place.
            if (request.getUserLocale() != null) {
                session.setUserLocale(request.getUserLocale());
            }
            if (StringUtils.isEmpty(session.getName())) {
                session.setName(truncateSessionName(request.getQuery()));
            }

            // The agent is built fresh from the submitted bean on every preview instead of being
            // resolved, so changes to the bean apply on the next preview.
            Agent agent = agentExecutionSupport.buildAgent(agentBean);
            // Registered under the agent id plus an @preview suffix, for example a1@preview for
            // agent a1.
            session.addAgent(agentId + "@preview", agent);
            // Clears any LLM config left on the session before applySessionLlmConfig applies the
            // one for the submitted bean.
            session.setLlmConfig(null);
            agentExecutionSupport.applySessionLlmConfig(session, agentBean);

            Map<String, Object> parameters = parameterParseService.parse(request.getParameters());
            AgentInput agentInput = agentExecutionSupport.buildAgentInput(
                    request.getQuery(),
                    session.getSessionId(),
                    request.getUserAuthority().getUserId(),
                    parameters,
                    toFileMaps(request.getFiles()));
            FineLoggerFactory.getLogger().info("[AgentChat] Test executing, agentId={}, sessionId={}", agentId, session.getSessionId());
            agent.execute(agentInput, agentContext);
        } catch (AgentLlmConfigException exception) {
            FineLoggerFactory.getLogger().error("[AgentChat] Test LLM config invalid", exception);
            // false means preview errors are sent on the stream but not appended to the remote
            // thread history.
            handleLlmConfigError(request.getQueryId(), request.getQuery(), request.getFiles(), agentContext, session, false);
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().error("[AgentChat] Test chat failed", e);
            FineAgentCoreBridgeSseEmitter bridgeEmitter =
                    (FineAgentCoreBridgeSseEmitter) agentContext.getRuntimeContext("bridgeSseEmitter");
            completeWithError(bridgeEmitter, e);
        } finally {
            // 测试对话不持久化会话记录，只标记对话历史完成
            if (session != null) {
                session.markChatHistoryCompleted(resolveMonitorQueryId(agentContext, request.getQueryId()));
            }
            if (taskKey != null) {
                runningAgentContexts.remove(taskKey, agentContext);
            }
        }
    }




    /**
     * 获取或创建测试会话
     */
    private AgentSession resolveTestSession(AgentTestChatDTO request, SseEmitter sseEmitter) {
        String sessionId = request.getSessionId();
        if (sessionId != null && !sessionId.trim().isEmpty()) {
            AgentSession session = doraSessionService.getSessionAndReloadSse(sessionId, sseEmitter, request.getUserAuthority());
            // Only ownership is checked here, not agentId, so a preview may reuse an owned session
            // that is bound to another agent.
            if (session != null && isOwner(session, request.getUserAuthority().getUserId())) {
                return session;
            }
        }

        AgentSession newSession = doraSessionService.createSession(request.getUserAuthority(), sessionId, sseEmitter);
        newSession.setName(truncateSessionName(request.getQuery()));

        // 保存 agentId
        AgentBean agentBean = request.getAgentBean();
        if (agentBean != null) {
            newSession.setAgentId(agentBean.getId());
            doraSessionService.saveSessionMeta(newSession);
        }

        return newSession;
    }

    /**
     * 校验测试聊天请求参数
     *
     * @param request 测试聊天请求对象
     */
    private void validateTestChatRequest(AgentTestChatDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }
        if (request.getAgentBean() == null) {
            throw new IllegalArgumentException("agentBean is required");
        }
        // Unlike chat, a preview always needs a non-blank query because it has no resume path.
        if (request.getQuery() == null || request.getQuery().trim().isEmpty()) {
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
     * Converts upload DTOs into the snake-case maps sent to the agent and to history. The virtual
     * path wins over path, size is parsed to a long, and markdown_virtual_path is added only when
     * present. Null or empty input returns null rather than an empty list; null entries are
     * skipped, so a list of only nulls yields an empty list.
     */
    private List<Map<String, Object>> toFileMaps(List<UploadFileItemDTO> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }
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

    /**
     * A blank or non-numeric size becomes 0. For example, "2048" gives 2048, while "-5" and "1.5"
     * give 0 because isNumeric accepts digits only. The catch covers digit strings too long for a
     * long, such as twenty nines.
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
     * Picks the query id used when persisting or closing history: the bridgeMonitorDetail queryId
     * if it is non-blank, otherwise the monitor context's, otherwise the request's own queryId.
     */
    private String resolveMonitorQueryId(FineAgentContext agentContext, String fallbackQueryId) {
        if (agentContext != null) {
            BridgeMonitorRunDetail detail = (BridgeMonitorRunDetail) agentContext.getRuntimeContext("bridgeMonitorDetail");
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
     * Tries the exact sessionId:queryId key first, then scans keys that start with the session
     * prefix. The prefix includes the colon, so s1 does not match s12:q1. With a queryId, contexts
     * bound to a different queryId are skipped, while contexts with no bound queryId still count.
     * Example: if only s1:q1 runs, an abort with runId only returns s1:q1; if s1:q1 and s1:q2 both
     * run, it returns null.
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
        // 没有精确匹配时，仅当该会话下只有一个运行中的任务才返回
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
     * Builds one localized message and one random answer id and uses both for the history entry
     * and the SSE reply, so the two carry the same message id.
     */
    private void handleLlmConfigError(String queryId, String query, List<UploadFileItemDTO> files,
                                      FineAgentContext agentContext, AgentSession session, boolean persistHistory) {
        String message = resolveLlmConfigErrorMessage(session);
        String answerMessageId = UUID.randomUUID().toString();
        if (persistHistory) {
            appendLlmConfigErrorHistory(session, queryId, query, files, answerMessageId, message);
        }
        emitLlmConfigErrorMessages(agentContext, queryId, query, files, answerMessageId, message);
    }

    private String resolveLlmConfigErrorMessage(AgentSession session) {
        return DoraI18nUtils.getText(session == null ? null : session.getUserLocale(),
                LLM_CONFIG_MISSING_MESSAGE_KEY);
    }

    /**
     * Appends the user question, if non-blank, and the AI error reply to the remote thread of this
     * session. Failures are logged and swallowed, so the SSE reply is still sent afterwards.
     */
    private void appendLlmConfigErrorHistory(AgentSession session, String queryId, String query,
                                             List<UploadFileItemDTO> files, String answerMessageId, String message) {
        if (session == null || StringUtils.isBlank(session.getSessionId())) {
            return;
        }
        List<AgentCoreBridgeAppendMessage> messages = new ArrayList<>();
        if (StringUtils.isNotBlank(query)) {
            messages.add(AgentCoreBridgeAppendMessage.builder()
                    .type(MESSAGE_TYPE_HUMAN)
                    .id(queryId)
                    .content(query)
                    .additionalKwargs(buildHumanMessageAdditionalKwargs(files))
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
     * 截断会话名称到最大长度
     *
     * @param name 原始名称
     * @return 去除首尾空白并截断到 {@link #MAX_SESSION_NAME_LENGTH} 的名称，若输入为空则返回输入
     */
    private String truncateSessionName(String name) {
        if (StringUtils.isBlank(name)) {
            return name;
        }
        // For example, a 150-character query keeps its first 100 characters after surrounding
        // whitespace is trimmed.
        return StringUtils.left(name.trim(), MAX_SESSION_NAME_LENGTH);
    }

    /**
     * Always returns a new mutable map; the files key is present only when at least one non-null
     * file was given.
     */
    private Map<String, Object> buildHumanMessageAdditionalKwargs(List<UploadFileItemDTO> files) {
        Map<String, Object> additionalKwargs = new HashMap<>();
        List<Map<String, Object>> fileMaps = toFileMaps(files);
        if (fileMaps != null && !fileMaps.isEmpty()) {
            additionalKwargs.put("files", fileMaps);
        }
        return additionalKwargs;
    }

    /**
     * Sends the question (only if non-blank), the AI reply and an end event, then completes the
     * stream. When the context has no emitter, nothing is sent.
     */
    private void emitLlmConfigErrorMessages(FineAgentContext agentContext, String queryId, String query,
                                            List<UploadFileItemDTO> files, String answerMessageId, String message) {
        FineAgentCoreBridgeSseEmitter bridgeEmitter = agentContext == null
                ? null
                : (FineAgentCoreBridgeSseEmitter) agentContext.getRuntimeContext("bridgeSseEmitter");
        if (bridgeEmitter == null) {
            return;
        }
        if (StringUtils.isNotBlank(query)) {
            bridgeEmitter.send(buildMessageEvent(buildHumanSseMessage(queryId, query, files)));
        }
        bridgeEmitter.send(buildMessageEvent(buildAiSseMessage(answerMessageId, message)));
        // The end event carries an empty map as data and a fresh random event id.
        bridgeEmitter.send(new AgentCoreBridgeSseEvent(SSE_EVENT_END, new HashMap<>(), UUID.randomUUID().toString()));
        bridgeEmitter.complete();
    }

    /**
     * The payload is a two-element list holding the message map and an empty map, sent under the
     * messages event name with a random event id.
     */
    private AgentCoreBridgeSseEvent buildMessageEvent(Map<String, Object> message) {
        List<Object> data = new ArrayList<>();
        data.add(message);
        data.add(new HashMap<>());
        return new AgentCoreBridgeSseEvent(SSE_EVENT_MESSAGES, data, UUID.randomUUID().toString());
    }

    private Map<String, Object> buildHumanSseMessage(String queryId, String query, List<UploadFileItemDTO> files) {
        Map<String, Object> message = new HashMap<>();
        message.put("type", MESSAGE_TYPE_HUMAN);
        message.put("id", queryId);
        message.put("content", query);
        message.put("additional_kwargs", buildHumanMessageAdditionalKwargs(files));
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
     * 准备 AgentCoreBridge 直连运行上下文。
     */
    private FineAgentContext prepareRunningContext(String agentId, AgentSession session, SseEmitter sseEmitter,
                                                   AgentRunScene runScene, String taskKey) {
        // The context starts with an empty list and nulls for its other constructor arguments;
        // run-specific values go into its runtime map instead.
        FineAgentContext agentContext = new FineAgentContext(
                agentId,
                session,
                Collections.emptyList(),
                null,
                null,
                null);
        FineAgentCoreBridgeSseEmitter bridgeEmitter = new FineAgentCoreBridgeSseEmitter(sseEmitter);
        // At this point the trace context holds only the session id; bindRunContext later
        // refreshes it with the query, run and last event ids.
        bridgeEmitter.updateTraceContext(session.getSessionId(), null, null, null);
        agentContext.putRuntimeContext("bridgeSseEmitter", bridgeEmitter);
        agentContext.putRuntimeContext("agentRunScene", runScene);
        // Registration happens before the task is submitted, so a caller whose submit is rejected
        // must remove it. put replaces any context already stored under the same key.
        runningAgentContexts.put(taskKey, agentContext);
        return agentContext;
    }

    /**
     * 将本次请求的 queryId/runId 与 SSE 断流续接元信息绑定到上下文。
     */
    private void bindRunContext(FineAgentContext agentContext, String queryId, String runId, String lastEventId) {
        if (agentContext == null) {
            return;
        }
        // Blank values are not put into the runtime map, while the emitter trace below receives
        // all four values as given, whether blank or not.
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
     * 线程池拒绝任务时，统一做资源回收和 SSE 错误收口。
     */
    private void handleRejectedChatTask(String agentId, String sessionId, String queryId, String taskKey,
                                        FineAgentContext agentContext, RejectedExecutionException e) {
        FineLoggerFactory.getLogger().error("[AgentChat] Chat task rejected, agentId={}, sessionId={}, queryId={}",
                agentId, sessionId, queryId, e);
        // Removes the entry only if the key still maps to this context.
        if (taskKey != null) {
            runningAgentContexts.remove(taskKey, agentContext);
        }
        FineAgentCoreBridgeSseEmitter bridgeEmitter = agentContext == null
                ? null
                : (FineAgentCoreBridgeSseEmitter) agentContext.getRuntimeContext("bridgeSseEmitter");
        // Completing the wrapper with the rejection ends the client stream with an error, while
        // the caller also receives an IllegalStateException.
        if (bridgeEmitter != null) {
            completeWithError(bridgeEmitter, e);
        }
    }
}
