/*
 * Runs one agent turn by delegating it to a remote bridge over server-sent events and relaying
 * every event to the BI protocol adaptor and the emitter stored in the runtime context under
 * "bridgeSseEmitter". execute validates the input, starts monitoring and calls executeRun.
 * executeRun prepares a BridgeRunExecution by joining an existing run (an explicit run id in the
 * context, or an active registry record for the session and query) or by opening a new run and
 * saving its record. It then loops: forwardCurrentStream reads the current stream, and after any
 * failure decideRecovery chooses to complete, fail, continue once from a checkpoint, or rejoin
 * after a growing delay. The run registry, the runtime-context keys and the monitor detail object
 * are shared state that these steps update as events arrive.
 */
package com.solberix.plugin.dora.agent.service.runtime;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.core.WorkerAgent;
import com.solberix.plugin.dora.agent.core.monitor.MonitorContext;
import com.solberix.plugin.dora.agent.core.monitor.MonitorLogCollector;
import com.solberix.plugin.dora.agent.core.session.AgentContext;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.core.session.AgentRunScene;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.agent.exception.AgentExecuteRuntimeException;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeProtocolAdaptor;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeSseEmitter;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeSseReader;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunStream;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseEvent;
import com.solberix.plugin.dora.agent.service.chat.resource.AgentChatBiResourceSupport;
import com.solberix.plugin.dora.agent.service.chat.resource.AgentChatQuoteSupport;
import com.solberix.plugin.dora.agent.service.chat.run.DoraAgentRunRecord;
import com.solberix.plugin.dora.agent.service.chat.run.DoraAgentRunRegistry;
import com.solberix.plugin.dora.agent.service.chat.run.DoraRunStatus;
import com.solberix.plugin.dora.agent.service.monitor.BridgeMonitorRunDetail;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * BI-facing bridge agent.
 *
 * The actual run is executed by the agent-core bridge through SSE.
 * This worker opens or joins the bridge run, forwards the SSE events to the
 * BI protocol adaptor and recovers from stream disconnects.
 */
public class FineHarnessWorkerAgent implements WorkerAgent {

    /**
     * Caps rejoin attempts for one turn. decideRecovery compares the count before incrementing, so
     * counts 0 to 4 may retry and the sixth request fails. The value also indexes RETRY_DELAY_MS,
     * so that array must have at least this many entries.
     */
    private static final int MAX_RETRY_ATTEMPTS = 5;
    /**
     * Delay before each rejoin, indexed by the retry count before it is incremented. The first
     * retry waits 2000 ms and the fifth waits 32000 ms, so using all five adds 62000 ms of
     * waiting.
     */
    private static final long[] RETRY_DELAY_MS = {2000L, 4000L, 8000L, 16000L, 32000L};
    /**
     * Value of the "type" field in the custom payload that sendRetryStatus builds, letting the
     * adaptor and the UI tell retry notices apart from bridge events.
     */
    private static final String RETRY_EVENT_TYPE = "agent_core_bridge_retry";
    /**
     * Status values carried by that payload. "retrying" is sent before a wait, "recovered" after a
     * successful rejoin or continuation, and "failed" just before the run is marked ERROR.
     */
    private static final String RETRY_STATUS_RETRYING = "retrying";
    private static final String RETRY_STATUS_RECOVERED = "recovered";
    private static final String RETRY_STATUS_FAILED = "failed";
    /**
     * Boolean key in an AI message's additional kwargs that marks the message as an error
     * fallback. The same string becomes the source label inside the message that
     * buildLlmFallbackErrorMessage builds.
     */
    private static final String DEERFLOW_ERROR_FALLBACK_KEY = "deerflow_error_fallback";
    private static final String DEERFLOW_ERROR_REASON_KEY = "error_reason";
    private static final String DEERFLOW_ERROR_DETAIL_KEY = "error_detail";
    /**
     * Replacement text used by maskSensitiveText. Each pattern keeps its prefix group and swaps
     * only the value for this mask.
     */
    private static final String SENSITIVE_VALUE_MASK = "***";
    /**
     * Case-insensitive match for "api key", "api_key", "api-key" or "apikey", then ':' or '=' with
     * optional spaces. Group 1 keeps that prefix. Group 2 is the value up to whitespace, a comma,
     * a semicolon or a quote.
     */
    private static final String API_KEY_ASSIGNMENT_PATTERN =
            "(?i)(api[_ -]?key\\s*[:=]\\s*)([^\\s,;\"']+)";
    /**
     * Matches an authorization assignment followed by "bearer" and a space. Group 1 keeps the
     * prefix up to the token, and group 2 is the token up to the same delimiters as the key
     * pattern.
     */
    private static final String AUTHORIZATION_BEARER_PATTERN =
            "(?i)(authorization\\s*[:=]\\s*bearer\\s+)([^\\s,;\"']+)";
    /**
     * Matches a whole word starting with "sk-" followed by at least eight letters, digits,
     * underscores or hyphens. The whole match is replaced by "sk-***", so the prefix stays
     * visible.
     */
    private static final String OPENAI_KEY_PATTERN = "\\bsk-[A-Za-z0-9_-]{8,}\\b";

    private final AgentBean agentBean;
    /**
     * Private copy of the skills handed in, so later changes to the caller's list do not alter
     * what getSkills returns.
     */
    private final List<Skill> skills;
    /**
     * May be null. Every monitoring step in this class checks it first and skips monitoring when
     * it is absent.
     */
    private final MonitorLogCollector monitorLogCollector;
    private final AgentCoreBridgeConnector bridgeConnector;
    private final DoraAgentRunRegistry runRegistry;
    private final AgentCoreBridgeProtocolAdaptor protocolAdaptor;
    /**
     * Performs the waits between rejoins. The package-private constructor accepts another
     * implementation, and a null one falls back to DefaultBridgeRetrySleeper.
     */
    private final BridgeRetrySleeper retrySleeper;

    public FineHarnessWorkerAgent(
            AgentBean agentBean,
            List<Skill> skills,
            MonitorLogCollector monitorLogCollector,
            AgentCoreBridgeConnector bridgeConnector,
            DoraAgentRunRegistry runRegistry,
            AgentCoreBridgeProtocolAdaptor protocolAdaptor
    ) {
        // Delegates to the package-private constructor with the default sleeper, so both
        // constructors share one set of null fallbacks.
        this(
                agentBean,
                skills,
                monitorLogCollector,
                bridgeConnector,
                runRegistry,
                protocolAdaptor,
                new DefaultBridgeRetrySleeper()
        );
    }

    FineHarnessWorkerAgent(
            AgentBean agentBean,
            List<Skill> skills,
            MonitorLogCollector monitorLogCollector,
            AgentCoreBridgeConnector bridgeConnector,
            DoraAgentRunRegistry runRegistry,
            AgentCoreBridgeProtocolAdaptor protocolAdaptor,
            BridgeRetrySleeper retrySleeper
    ) {
        this.agentBean = agentBean;
        // A null skills argument becomes an empty list, so getSkills never returns null.
        this.skills = skills == null ? new ArrayList<>() : new ArrayList<>(skills);
        this.monitorLogCollector = monitorLogCollector;
        // Null collaborators are looked up as beans from ConversationContext. This happens at
        // construction time, so those beans must already be available when the agent is built.
        this.bridgeConnector = bridgeConnector == null
                ? ConversationContext.getBean(AgentCoreBridgeConnector.class)
                : bridgeConnector;
        this.runRegistry = runRegistry == null
                ? ConversationContext.getBean(DoraAgentRunRegistry.class)
                : runRegistry;
        this.protocolAdaptor = protocolAdaptor == null
                ? ConversationContext.getBean(AgentCoreBridgeProtocolAdaptor.class)
                : protocolAdaptor;
        this.retrySleeper = retrySleeper == null
                ? new DefaultBridgeRetrySleeper()
                : retrySleeper;
    }

    @Override
    public String getId() {
        return agentBean.getId();
    }

    @Override
    public String getName() {
        return agentBean.getName();
    }

    @Override
    public String getDescription() {
        return agentBean.getDescription();
    }

    @Override
    public String getPersona() {
        // The persona is the bean's system prompt, unchanged.
        return agentBean.getSystemPrompt();
    }

    @Override
    public String getCognitiveStyle() {
        return null;
    }

    @Override
    public List<Skill> getSkills() {
        return skills;
    }

    /**
     * Runs the agent through the bridge, forwards its SSE events and records
     * the monitor result.
     */
    @Override
    public void execute(AgentInput input, AgentContext context) throws AgentExecuteRuntimeException {
        // This check sits outside the try block. A null input or context therefore throws without
        // reaching the monitor or the emitter, and is not wrapped in AgentExecuteRuntimeException.
        if (input == null || context == null) {
            throw new IllegalStateException();
        }
        AgentSession session = context.getSession();
        // The emitter may still be null here. validate then throws inside the try, the monitor
        // records the error, no event is emitted, and the failure is rethrown wrapped.
        AgentCoreBridgeSseEmitter sseEmitter =
                (AgentCoreBridgeSseEmitter) context.getRuntimeContext("bridgeSseEmitter");
        try {
            validate(input, context);
            ensureMonitorStarted(input, context);
            // executeRun either returns a finished result or throws. A result can be finished yet
            // still carry an error from an error event or from an end payload's stream_error.
            ForwardRunResult result = executeRun(input, context, session, sseEmitter);
            if (monitorLogCollector != null) {
                // A stream that ended through an error event is logged to the monitor as an error.
                // The emitter still completes normally, because the error has already been
                // forwarded as an event.
                if (result.hasStreamError()) {
                    monitorLogCollector.error(context, result.getErrorMessage());
                } else {
                    monitorLogCollector.success(context);
                }
            }
            if (sseEmitter != null) {
                sseEmitter.complete();
            }
        } catch (Exception e) {
            if (monitorLogCollector != null) {
                monitorLogCollector.error(context, e);
            }
            if (sseEmitter != null) {
                // This nested try keeps a failure while emitting from replacing the original
                // exception. The original is always the cause of the AgentExecuteRuntimeException
                // thrown below.
                try {
                    // The raw failure is first sent as a bridge error event for the UI,
                    // and only then the emitter completes with error.
                    protocolAdaptor.handleBridgeEvent(
                            AgentCoreBridgeSseEvent.error(StringUtils.isBlank(e.getMessage())
                                    ? "Bridge runtime failed" : e.getMessage()),
                            input,
                            context,
                            agentBean,
                            sseEmitter
                    );
                    sseEmitter.completeWithError(e);
                } catch (Exception error) {
                    FineLoggerFactory.getLogger()
                            .error("[FineHarnessWorkerAgent] Failed to emit raw error", error);
                }
            }
            throw new AgentExecuteRuntimeException("Bridge runtime failed", e);
        }
    }

    /**
     * Prepares the run record/stream, consumes the current stream, decides the next
     * recovery action and delegates the action execution.
     */
    private ForwardRunResult executeRun(
            AgentInput input,
            AgentContext context,
            AgentSession session,
            AgentCoreBridgeSseEmitter sseEmitter
    ) throws Exception {
        // Stays null if prepareExecution throws, so the finally block only closes a stream that
        // was stored in a prepared execution.
        BridgeRunExecution execution = null;
        try {
            execution = prepareExecution(input, context, session, sseEmitter);
            // Each pass forwards one stream. A pass that neither returns nor throws has either
            // incremented the retry count or set the continuation flag, so at most seven streams
            // are forwarded: the first, five rejoins and one checkpoint continuation.
            while (true) {
                BridgeStreamOutcome outcome = forwardCurrentStream(execution, input, context, sseEmitter);
                if (outcome.isCompleted()) {
                    return outcome.getResult();
                }

                // decideRecovery receives the exception that ended the stream. That may be a
                // stored join failure, an exception from reading, or the EOFException built when a
                // stream ends without a terminal event.
                BridgeRecoveryDecision decision = decideRecovery(execution, outcome.getFailure());
                if (decision.isComplete()) {
                    completeRecoveredExecution(execution);
                    // A run found to be already finished is reported as a plain success with no
                    // error message. Its earlier events were already forwarded on the previous
                    // stream.
                    return new ForwardRunResult(true, false, null);
                }
                if (decision.isFail()) {
                    // The failed status is sent and the registry is updated before the original
                    // failure is rethrown to execute, which then emits an error event and wraps
                    // the failure.
                    failExecution(execution, input, context, sseEmitter);
                    throw outcome.getFailure();
                }
                // Both recovery actions replace the stream held by the execution, or store a join
                // failure that the next pass reports at once.
                recoverExecution(
                        execution, decision, input, context, session, sseEmitter
                );
            }
        } finally {
            if (execution != null) {
                // Closes whichever stream is current when the loop ends. Streams replaced along
                // the way are closed by retryJoin and continueFromCheckpoint before they are
                // replaced.
                closeQuietly(execution.getStream());
            }
        }
    }

    private BridgeRunExecution prepareExecution(
            AgentInput input,
            AgentContext context,
            AgentSession session,
            AgentCoreBridgeSseEmitter sseEmitter
    ) throws Exception {
        // An explicit run id in the context takes precedence over an active run for this session
        // and query. null means neither exists, and a new run is opened.
        DoraAgentRunRecord record = resolveRunRecord(input, context);
        BridgeRunExecution execution = new BridgeRunExecution(record);
        // Join path. Instead of starting a new run, the worker attaches to the stream of a run
        // that already exists on the bridge.
        if (record != null && StringUtils.isNotBlank(record.getRunId())) {
            try {
                // Resumes after the last event id chosen by resolveLastEventId, which may be null
                // and then means joining from the start.
                execution.setStream(bridgeConnector.joinRunStream(
                        session.getSessionId(),
                        record.getRunId(),
                        resolveLastEventId(context, record)
                ));
                updateTraceAndThreadContext(execution, context, session, sseEmitter,
                        resolveLastEventId(context, record));
            } catch (Exception e) {
                // Keep the join-path failure on the recovery path so it can still
                // be retried or continued from checkpoint instead of failing fast.
                execution.setConnectionFailure(e);
            }
            return execution;
        }
        // The stream is opened before the record is saved because the record's run id comes from
        // the stream response.
        execution.setStream(openNewRunStream(input, context, session));
        try {
            execution.setRecord(runRegistry.save(DoraAgentRunRecord.builder()
                    .sessionId(session.getSessionId())
                    .queryId(resolveQueryId(context))
                    .agentId(agentBean.getId())
                    .runId(execution.getStream().getRunId())
                    .userId(input.getUserId())
                    .status(DoraRunStatus.RUNNING)
                    .build()));
            // Publishing the run id under the context key lets later steps, and anything else that
            // reads this context, find the bridge run for this turn.
            context.putRuntimeContext("agentCoreBridgeRunId", execution.getRunId());
            updateTraceAndThreadContext(execution, context, session, sseEmitter,
                    resolveLastEventId(context, execution.getRecord()));
        } catch (Exception e) {
            // If saving the record or updating the trace fails, the already open stream is closed
            // before rethrowing. No record exists for it, so there is nothing to mark ERROR.
            closeQuietly(execution.getStream());
            throw e;
        }
        return execution;
    }

    private AgentCoreBridgeRunStream openNewRunStream(
            AgentInput input,
            AgentContext context,
            AgentSession session
    ) {
        // Query id, run scene, thinking and plan-mode flags come from runtime-context keys, and
        // each may be null.
        AgentCoreBridgeRunStream stream = bridgeConnector.openRunStream(AgentCoreBridgeRunRequest.builder()
                .agentBean(agentBean)
                .input(input)
                .session(session)
                .queryId(resolveQueryId(context))
                .runScene(resolveRunScene(context))
                .thinkingEnabled(resolveThinkingEnabled(context))
                .planMode(resolvePlanMode(context))
                .build());
        // A run without an id could not be recorded or rejoined, so the stream is closed and the
        // call fails instead.
        if (StringUtils.isBlank(stream.getRunId())) {
            closeQuietly(stream);
            throw new IllegalStateException("AgentCoreBridge run id is missing from stream response");
        }
        return stream;
    }

    private BridgeStreamOutcome forwardCurrentStream(
            BridgeRunExecution execution,
            AgentInput input,
            AgentContext context,
            AgentCoreBridgeSseEmitter sseEmitter
    ) {
        // A failure stored by a join attempt is read and cleared here, so it is reported on
        // exactly one pass and the next pass forwards the new stream.
        Exception connectionFailure = execution.consumeConnectionFailure();
        if (connectionFailure != null) {
            return BridgeStreamOutcome.failed(connectionFailure);
        }
        try {
            ForwardRunResult result = forwardRunStream(
                    execution.getStream(), input, context, sseEmitter, execution.getRecord()
            );
            // A stream counts as finished when it delivered an end event or an error event.
            if (result.isCompleted()) {
                return BridgeStreamOutcome.completed(result);
            }
            // A stream that closed without either event is turned into an EOFException.
            // isRetryableStreamException treats that as a retryable disconnect, so a plain drop
            // leads to a rejoin.
            return BridgeStreamOutcome.failed(
                    new EOFException("AgentCoreBridge stream ended before completion")
            );
        } catch (Exception e) {
            return BridgeStreamOutcome.failed(e);
        }
    }

    /**
     * The completion checks run before checkpoint continuation so that a run
     * which has already finished is not submitted again.
     */
    private BridgeRecoveryDecision decideRecovery(
            BridgeRunExecution execution,
            Exception failure
    ) {
        // Without a run id there is nothing to rejoin or continue, e.g. when the registry returned
        // a record with a blank id.
        if (StringUtils.isBlank(execution.getRunId())) {
            return BridgeRecoveryDecision.fail();
        }
        // Worked case: a join failure whose messages contain "status=404", "run not found" and
        // "already completed" ends the turn as complete rather than failing or submitting a new
        // run.
        if (isCompletedOrTerminalJoinFailure(execution.getRecord(), failure)) {
            return BridgeRecoveryDecision.complete();
        }
        // A "status=404 run not found" failure on an active record, without "already completed",
        // opens one continuation run. After that the flag blocks a second continuation.
        if (!execution.isContinuedFromCheckpoint()
                && canContinueFromCheckpoint(execution.getRecord(), failure)) {
            return BridgeRecoveryDecision.continueFromCheckpoint();
        }
        // Worked case: a SocketTimeoutException with two retries already made gives a retry after
        // RETRY_DELAY_MS[2] = 8000 ms. With five retries made, the same exception fails.
        if (isRetryableStreamException(failure) && execution.getRetryAttempt() < MAX_RETRY_ATTEMPTS) {
            return BridgeRecoveryDecision.retry(
                    RETRY_DELAY_MS[execution.getRetryAttempt()]
            );
        }
        return BridgeRecoveryDecision.fail();
    }

    private void completeRecoveredExecution(BridgeRunExecution execution) {
        DoraAgentRunRecord record = execution.getRecord();
        // Only an active record is moved to SUCCESS. A record already in a terminal status, which
        // also leads to the complete decision, keeps that status.
        if (record != null && !StringUtils.isBlank(record.getRunId()) && record.isActive()) {
            runRegistry.updateStatus(record.getRunId(), DoraRunStatus.SUCCESS);
        }
    }

    private void recoverExecution(
            BridgeRunExecution execution,
            BridgeRecoveryDecision decision,
            AgentInput input,
            AgentContext context,
            AgentSession session,
            AgentCoreBridgeSseEmitter sseEmitter
    ) throws Exception {
        // Only the two recovery actions are handled here. COMPLETE and FAIL have already returned
        // or thrown in executeRun.
        if (decision.getAction() == BridgeRecoveryAction.RETRY_JOIN) {
            retryJoin(execution, decision.getDelayMs(), input, context, session, sseEmitter);
            return;
        }
        if (decision.getAction() == BridgeRecoveryAction.CONTINUE_FROM_CHECKPOINT) {
            continueFromCheckpoint(execution, input, context, session, sseEmitter);
        }
    }

    private void retryJoin(
            BridgeRunExecution execution,
            long delayMs,
            AgentInput input,
            AgentContext context,
            AgentSession session,
            AgentCoreBridgeSseEmitter sseEmitter
    ) throws Exception {
        // The count is incremented before logging and notifying, so the first rejoin reports
        // attempt 1 while it used the delay at index 0.
        int attempt = execution.nextRetryAttempt();
        FineLoggerFactory.getLogger().info(
                "AgentCoreBridge stream disconnected, retrying join, sessionId={}, runId={}, "
                        + "attempt={}, maxAttempts={}, delayMs={}",
                session.getSessionId(),
                execution.getRunId(),
                attempt,
                MAX_RETRY_ATTEMPTS,
                delayMs
        );
        // The UI learns of the wait before it starts, with the delay included. The recovered
        // notice after a successful join reports a delay of 0.
        sendRetryStatus(
                input, context, sseEmitter, execution.getRecord(),
                RETRY_STATUS_RETRYING, attempt, delayMs
        );
        // The broken stream is closed before the wait, so no connection is held while sleeping.
        closeQuietly(execution.getStream());
        retrySleeper.sleep(delayMs);
        try {
            // Rejoins the same run id from the record's last event id.
            execution.setStream(bridgeConnector.joinRunStream(
                    session.getSessionId(),
                    execution.getRunId(),
                    execution.getLastEventId()
            ));
            updateTraceAndThreadContext(
                    execution, context, session, sseEmitter, execution.getLastEventId()
            );
            sendRetryStatus(
                    input, context, sseEmitter, execution.getRecord(),
                    RETRY_STATUS_RECOVERED, attempt, 0L
            );
        } catch (Exception e) {
            // A failed join is stored instead of thrown. The next pass reports it and
            // decideRecovery counts it against the same retry limit.
            execution.setConnectionFailure(e);
        } finally {
            // Checked whether or not the join succeeded. An interrupt flag set during the wait or
            // the join ends the turn with InterruptedException straight out of executeRun, without
            // another recovery decision.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("AgentCoreBridge stream retry interrupted");
            }
        }
    }

    private void continueFromCheckpoint(
            BridgeRunExecution execution,
            AgentInput input,
            AgentContext context,
            AgentSession session,
            AgentCoreBridgeSseEmitter sseEmitter
    ) {
        String previousRunId = execution.getRunId();
        FineLoggerFactory.getLogger().info(
                "AgentCoreBridge run is missing during join, opening checkpoint continuation, "
                        + "sessionId={}, runId={}",
                session.getSessionId(),
                previousRunId
        );
        // The run that the bridge no longer knows is marked ERROR before its replacement is
        // opened, so the session keeps a single RUNNING record for this turn.
        runRegistry.updateStatus(previousRunId, DoraRunStatus.ERROR);
        closeQuietly(execution.getStream());
        // If opening the continuation throws, the exception leaves executeRun. The execution still
        // points at the stream closed just above, and closeQuietly in the finally block closes it
        // again without failing.
        execution.setStream(openCheckpointContinuationRunStream(input, context, session));
        // A new RUNNING record is saved for the continuation's own run id. From here getRunId and
        // getLastEventId follow this record.
        execution.setRecord(runRegistry.save(DoraAgentRunRecord.builder()
                .sessionId(session.getSessionId())
                .queryId(resolveQueryId(context))
                .agentId(agentBean.getId())
                .runId(execution.getStream().getRunId())
                .userId(input.getUserId())
                .status(DoraRunStatus.RUNNING)
                .build()));
        // Set only after the new record is stored, so decideRecovery allows no second continuation
        // for this turn.
        execution.setContinuedFromCheckpoint(true);
        context.putRuntimeContext("agentCoreBridgeRunId", execution.getRunId());
        // The trace gets a null last event id because the continuation is a fresh run whose events
        // start from its beginning.
        updateTraceAndThreadContext(execution, context, session, sseEmitter, null);
        // Reports the retry count so far, which is 0 when no rejoin happened before the
        // continuation.
        sendRetryStatus(
                input, context, sseEmitter, execution.getRecord(),
                RETRY_STATUS_RECOVERED, execution.getRetryAttempt(), 0L
        );
    }

    private void failExecution(
            BridgeRunExecution execution,
            AgentInput input,
            AgentContext context,
            AgentCoreBridgeSseEmitter sseEmitter
    ) {
        // A run without an id has no record to update and no retry notice to send.
        if (StringUtils.isBlank(execution.getRunId())) {
            return;
        }
        sendRetryStatus(
                input, context, sseEmitter, execution.getRecord(),
                RETRY_STATUS_FAILED, execution.getRetryAttempt(), 0L
        );
        // Marked ERROR after the failed notice, for whichever record is current, including a
        // continuation's record.
        runRegistry.updateStatus(execution.getRunId(), DoraRunStatus.ERROR);
    }

    private void updateTraceAndThreadContext(
            BridgeRunExecution execution,
            AgentContext context,
            AgentSession session,
            AgentCoreBridgeSseEmitter sseEmitter,
            String lastEventId
    ) {
        if (sseEmitter != null) {
            // Keeps the emitter's trace fields in line with the current run, which changes after a
            // checkpoint continuation.
            sseEmitter.updateTraceContext(
                    session.getSessionId(),
                    resolveQueryId(context),
                    execution.getRunId(),
                    lastEventId
            );
        }
        // The thread id comes from the latest stream and is copied into the monitor detail object,
        // if there is one.
        if (execution.getStream() != null) {
            updateThreadId(context, execution.getStream().getThreadId());
        }
    }

    private AgentCoreBridgeRunStream openCheckpointContinuationRunStream(
            AgentInput input,
            AgentContext context,
            AgentSession session
    ) {
        // Same request as a new run, except for the continueFromCheckpoint flag.
        AgentCoreBridgeRunStream stream = bridgeConnector.openRunStream(AgentCoreBridgeRunRequest.builder()
                .agentBean(agentBean)
                .input(input)
                .session(session)
                .queryId(resolveQueryId(context))
                .runScene(resolveRunScene(context))
                .thinkingEnabled(resolveThinkingEnabled(context))
                .planMode(resolvePlanMode(context))
                .continueFromCheckpoint(true)
                .build());
        // The continuation also needs its own run id before a record can be saved for it.
        if (StringUtils.isBlank(stream.getRunId())) {
            closeQuietly(stream);
            throw new IllegalStateException(
                    "AgentCoreBridge continuation run id is missing from stream response"
            );
        }
        return stream;
    }

    private DoraAgentRunRecord resolveRunRecord(AgentInput input, AgentContext context) {
        // An explicit run id in the context means joining that run.
        String runId = (String) context.getRuntimeContext("agentCoreBridgeRunId");
        if (StringUtils.isNotBlank(runId)) {
            DoraAgentRunRecord record = runRegistry.findByRunId(runId);
            if (record != null) {
                return record;
            }
            // The id is unknown to the registry, so a RUNNING record is created for it. The last
            // event id comes from the context when present, so a join can resume from it.
            return runRegistry.save(DoraAgentRunRecord.builder()
                    .sessionId(input.getSessionId())
                    .queryId(resolveQueryId(context))
                    .agentId(agentBean.getId())
                    .runId(runId)
                    .userId(input.getUserId())
                    .lastEventId((String) context.getRuntimeContext("agentCoreBridgeLastEventId"))
                    .status(DoraRunStatus.RUNNING)
                    .build());
        }
        // Without an explicit run id, an active record for this session and query is reused. A
        // null result leads prepareExecution to open a new run.
        return runRegistry.findActive(input.getSessionId(), resolveQueryId(context));
    }

    private String resolveLastEventId(AgentContext context, DoraAgentRunRecord record) {
        // Precedence: a last event id in the context, then null when an explicit run id is given,
        // then the stored record value.
        String lastEventId = (String) context.getRuntimeContext("agentCoreBridgeLastEventId");
        if (StringUtils.isNotBlank(lastEventId)) {
            return lastEventId;
        }
        String explicitRunId = (String) context.getRuntimeContext("agentCoreBridgeRunId");
        // Worked case: the context has a run id but no last event id. The join then starts from
        // the beginning even if the record stores an id.
        if (StringUtils.isNotBlank(explicitRunId)) {
            return null;
        }
        // The caller on the join path has already checked that record is non-null before this
        // dereference.
        return record.getLastEventId();
    }

    private String resolveQueryId(AgentContext context) {
        String queryId = (String) context.getRuntimeContext("queryId");
        // A blank query id is normalised to null, so requests, records and the trace never carry
        // an empty string for it.
        return StringUtils.isNotBlank(queryId) ? queryId : null;
    }

    private AgentRunScene resolveRunScene(AgentContext context) {
        // These three readers cast context values directly. A missing key yields null, and a value
        // of another type throws ClassCastException.
        return (AgentRunScene) context.getRuntimeContext("agentRunScene");
    }

    private Boolean resolveThinkingEnabled(AgentContext context) {
        return (Boolean) context.getRuntimeContext("thinkingEnabled");
    }

    private Boolean resolvePlanMode(AgentContext context) {
        return (Boolean) context.getRuntimeContext("planMode");
    }

    /**
     * 统一把 run stream 转发给 BI native adaptor。
     */
    private ForwardRunResult forwardRunStream(
            AgentCoreBridgeRunStream stream,
            AgentInput input,
            AgentContext context,
            AgentCoreBridgeSseEmitter sseEmitter,
            DoraAgentRunRecord record
    ) throws Exception {
        // Thrown inside forwardCurrentStream's try, so it becomes a failure outcome for
        // decideRecovery rather than leaving at once.
        if (stream == null || stream.getInputStream() == null) {
            throw new IllegalStateException("AgentCoreBridge stream is empty");
        }
        // A holder object is needed because the lambda below cannot assign local variables.
        ForwardRunState state = new ForwardRunState();
        AgentCoreBridgeSseReader.read(stream.getInputStream(), event -> {
            // A stream_error whose text looks like a disconnect is thrown as EOFException instead
            // of being forwarded. It never reaches the UI or marks the record ERROR, and recovery
            // treats it as a retryable drop.
            if (isRetryableBridgeStreamError(event)) {
                throw new EOFException(getEventDataText(event));
            }
            // The adaptor sees the event before the registry update below. The stored last event
            // id therefore advances only after an event has been forwarded.
            protocolAdaptor.handleBridgeEvent(event, input, context, agentBean, sseEmitter);
            persistRunningMonitorIfReady(context);
            updateRunRecord(record, event);
            // The first error message wins, and later errors in the same stream do not replace it.
            state.streamErrorMessage = firstNonBlank(
                    state.streamErrorMessage,
                    extractStreamErrorMessage(event, context)
            );
            // An end event marks the stream finished and returns before the error checks below.
            if ("end".equals(event.getEvent())) {
                state.completed = true;
                return;
            }
            // An error event marks the stream as ended with an error. The callback still returns
            // normally, so reading goes on with any events after it.
            if ("error".equals(event.getEvent()) || "stream_error".equals(event.getEvent())) {
                state.terminalError = true;
            }
        });
        // Reached only when read returns normally. If the callback or the reader throws, the
        // detail is not merged for this stream.
        flushBridgeMonitorDetail(context);
        // Worked case: an end event whose payload has a stream_error is first set to SUCCESS in
        // updateRunRecord and then set to ERROR here.
        if (StringUtils.isNotBlank(state.streamErrorMessage)
                && record != null && StringUtils.isNotBlank(record.getRunId())) {
            runRegistry.updateStatus(record.getRunId(), DoraRunStatus.ERROR);
        }
        // If neither flag is set, forwardCurrentStream turns this into an EOF failure.
        return new ForwardRunResult(state.completed, state.terminalError, state.streamErrorMessage);
    }

    private void updateRunRecord(DoraAgentRunRecord record, AgentCoreBridgeSseEvent event) {
        if (record == null || event == null || StringUtils.isBlank(record.getRunId())) {
            return;
        }
        // Events without an id leave the stored last event id unchanged.
        if (StringUtils.isNotBlank(event.getId())) {
            runRegistry.updateLastEventId(record.getRunId(), event.getId());
        }
        // end and error events put the run into a terminal status as soon as they arrive, before
        // the stream is fully read.
        if ("end".equals(event.getEvent())) {
            runRegistry.updateStatus(record.getRunId(), DoraRunStatus.SUCCESS);
            return;
        }
        if ("error".equals(event.getEvent()) || "stream_error".equals(event.getEvent())) {
            runRegistry.updateStatus(record.getRunId(), DoraRunStatus.ERROR);
        }
    }

    private boolean isRetryableBridgeStreamError(AgentCoreBridgeSseEvent event) {
        // Plain "error" events never count as retryable, and neither do stream_error events
        // without disconnect wording in their data.
        if (event == null || !"stream_error".equals(event.getEvent())) {
            return false;
        }
        return containsRetryableDisconnectText(getEventDataText(event));
    }

    private boolean isRetryableStreamException(Exception e) {
        // An interrupt is never retried.
        if (e instanceof InterruptedException) {
            return false;
        }
        if (e instanceof EOFException || e instanceof SocketTimeoutException) {
            return true;
        }
        // Every IOException is retried, whatever its message. Only the other exception types are
        // judged by the text of their whole cause chain below.
        if (e instanceof IOException) {
            return true;
        }
        String message = collectExceptionText(e);
        // Worked case: a runtime exception whose message contains "status=404" and "timeout" is
        // not retried, because the status check runs first. One containing only "status=503" is
        // retried.
        if (containsNonRetryableStatus(message)) {
            return false;
        }
        return containsRetryableDisconnectText(message) || containsRetryableStatus(message);
    }

    private boolean canContinueFromCheckpoint(DoraAgentRunRecord record, Exception e) {
        // Needs an active record with a run id, so a run already finished or failed locally is
        // never resubmitted.
        if (record == null || StringUtils.isBlank(record.getRunId()) || !record.isActive()) {
            return false;
        }
        String lowerText = collectExceptionText(e).toLowerCase(Locale.ROOT);
        // All three checks search the lowercased text of the whole cause chain, so a 404 wrapped
        // inside another exception still qualifies.
        return lowerText.contains("status=404")
                && lowerText.contains("run not found")
                && !lowerText.contains("already completed");
    }

    private boolean isCompletedOrTerminalJoinFailure(DoraAgentRunRecord record, Exception e) {
        String lowerText = collectExceptionText(e).toLowerCase(Locale.ROOT);
        // Both texts must appear. Any other failure, including a 404 without "run not found", is
        // left to the later checks.
        boolean missingRunJoinFailure = lowerText.contains("status=404")
                && lowerText.contains("run not found");
        if (!missingRunJoinFailure) {
            return false;
        }
        boolean bridgeAlreadyCompleted = lowerText.contains("already completed");
        // With a null record only the bridge's "already completed" text can mark the run complete.
        boolean localRunTerminal = record != null && !record.isActive();
        return bridgeAlreadyCompleted || localRunTerminal;
    }

    private String collectExceptionText(Throwable throwable) {
        StringBuilder builder = new StringBuilder();
        Throwable current = throwable;
        // Walks the exception and each cause in turn, one message per line, skipping null
        // messages. A null throwable yields "".
        while (current != null) {
            if (current.getMessage() != null) {
                builder.append(current.getMessage()).append('\n');
            }
            current = current.getCause();
        }
        return builder.toString();
    }

    private boolean containsRetryableDisconnectText(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        // Substring matches on the lowercased text, e.g. "Premature EOF encountered" matches
        // "premature eof" and also "eof".
        return lowerText.contains("premature eof")
                || lowerText.contains("connection reset")
                || lowerText.contains("connection refused")
                || lowerText.contains("connect timed out")
                || lowerText.contains("read timed out")
                || lowerText.contains("timeout")
                || lowerText.contains("sockettimeout")
                || lowerText.contains("eof");
    }

    private boolean containsRetryableStatus(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        // Looks for the literal form "status=NNN", so a message that prints the code in another
        // form does not match.
        return lowerText.contains("status=502")
                || lowerText.contains("status=503")
                || lowerText.contains("status=504")
                || lowerText.contains("status=408")
                || lowerText.contains("status=429");
    }

    private boolean containsNonRetryableStatus(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        // Matched before the retryable wording, so these statuses veto a retry even when
        // disconnect text is also present.
        return lowerText.contains("status=400")
                || lowerText.contains("status=401")
                || lowerText.contains("status=403")
                || lowerText.contains("status=404");
    }

    private String getEventDataText(AgentCoreBridgeSseEvent event) {
        // A missing event or missing data gives "", never null. String data is returned as it is,
        // and other data is serialised to JSON.
        if (event == null || event.getData() == null) {
            return "";
        }
        if (event.getData() instanceof String) {
            return (String) event.getData();
        }
        return JSON.toJSONString(event.getData());
    }

    private String extractStreamErrorMessage(AgentCoreBridgeSseEvent event, AgentContext context) {
        if (event == null) {
            return null;
        }
        // Worked case: error data "api_key=abc123" becomes "bridge_error: api_key=***".
        if ("error".equals(event.getEvent()) || "stream_error".equals(event.getEvent())) {
            return "bridge_error: " + maskSensitiveText(getEventDataText(event));
        }
        // An end event carries an error only when its payload holds a stream_error object.
        if ("end".equals(event.getEvent())) {
            return extractEndStreamErrorMessage(event);
        }
        // Only "values" events can hold the message list that may contain an error fallback
        // message.
        if (!"values".equals(event.getEvent())) {
            return null;
        }
        JSONObject payload = parseObject(event.getData());
        if (payload == null) {
            return null;
        }
        JSONArray messages = payload.getJSONArray("messages");
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        // Only messages from the current turn are checked, so a fallback left over from an earlier
        // turn in the same thread is not reported again.
        for (JSONObject message : selectCurrentTurnMessages(messages,
                resolveCurrentTurnHumanMessageId(context))) {
            String fallback = extractDeerflowErrorFallback(message);
            if (StringUtils.isNotBlank(fallback)) {
                return fallback;
            }
        }
        return null;
    }

    private String extractEndStreamErrorMessage(AgentCoreBridgeSseEvent event) {
        JSONObject payload = parseObject(event.getData());
        if (payload == null) {
            return null;
        }
        // Accepts both the snake_case and the camelCase key.
        JSONObject streamError = payload.getJSONObject("stream_error");
        if (streamError == null) {
            streamError = payload.getJSONObject("streamError");
        }
        if (streamError == null) {
            return null;
        }
        // Worked case: {"stream_error":{"detail":"boom"}} yields "boom". With neither message nor
        // detail, the serialised object itself is used, so the result is not blank.
        String message = firstNonBlank(
                streamError.getString("message"),
                streamError.getString("detail"),
                JSON.toJSONString(streamError)
        );
        return maskSensitiveText(message);
    }

    private String resolveCurrentTurnHumanMessageId(AgentContext context) {
        if (context == null) {
            return null;
        }
        // The anchor comes from the monitor detail stored in the context and may be missing.
        BridgeMonitorRunDetail detail = (BridgeMonitorRunDetail)
                context.getRuntimeContext("bridgeMonitorDetail");
        return detail == null ? null : detail.getCurrentTurnHumanMessageId();
    }

    private static List<JSONObject> selectCurrentTurnMessages(
            JSONArray messages,
            String currentTurnHumanMessageId
    ) {
        // An anchored slice is used only when the anchor id is actually found among the messages.
        if (StringUtils.isNotBlank(currentTurnHumanMessageId)) {
            List<JSONObject> anchoredMessages =
                    selectMessagesFromHumanId(messages, currentTurnHumanMessageId);
            if (!anchoredMessages.isEmpty()) {
                return anchoredMessages;
            }
        }

        // Without an anchored current-turn id, the messages after the latest
        // human message are treated as the current turn.
        int lastHumanIndex = -1;
        for (int i = 0; i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message != null && "human".equals(message.getString("type"))) {
                lastHumanIndex = i;
            }
        }
        List<JSONObject> result = new ArrayList<JSONObject>();
        // Worked case: types [human, ai, human, ai] with no anchor select only index 3. With no
        // human message, all messages are selected.
        int startIndex = lastHumanIndex < 0 ? 0 : lastHumanIndex + 1;
        for (int i = startIndex; i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message != null) {
                result.add(message);
            }
        }
        return result;
    }

    private static List<JSONObject> selectMessagesFromHumanId(
            JSONArray messages,
            String humanMessageId
    ) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        boolean inCurrentTurn = false;
        for (int i = 0; i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message == null) {
                continue;
            }
            if (!inCurrentTurn) {
                // Messages before the anchor are skipped. If the id never appears, the result is
                // empty and the caller falls back to the latest human message.
                if (!humanMessageId.equals(message.getString("id"))) {
                    continue;
                }
                inCurrentTurn = true;
            }
            // The anchor message itself is included, and the slice stops at the next human message
            // with a different id. Worked case: h1, a1, h2, a2 anchored at h1 gives [h1, a1].
            if (!humanMessageId.equals(message.getString("id"))
                    && "human".equals(message.getString("type"))) {
                break;
            }
            result.add(message);
        }
        return result;
    }

    private static String extractDeerflowErrorFallback(JSONObject message) {
        // Only AI messages can carry the fallback flag.
        if (message == null || !"ai".equals(message.getString("type"))) {
            return null;
        }
        JSONObject additionalKwargs = message.getJSONObject("additional_kwargs");
        if (additionalKwargs == null) {
            additionalKwargs = message.getJSONObject("additionalKwargs");
        }
        String content = extractContentText(message.get("content"));
        // The flag must be literally true. A missing or false flag gives null even when an error
        // reason is present.
        if (additionalKwargs != null
                && Boolean.TRUE.equals(additionalKwargs.getBoolean(DEERFLOW_ERROR_FALLBACK_KEY))) {
            // Worked case: reason missing and detail missing with content "Model failed" gives
            // "llm_error(deerflow_error_fallback): Model failed".
            String reason = firstNonBlank(
                    additionalKwargs.getString(DEERFLOW_ERROR_REASON_KEY),
                    "llm_error"
            );
            String detail = firstNonBlank(
                    additionalKwargs.getString(DEERFLOW_ERROR_DETAIL_KEY),
                    content,
                    reason
            );
            return buildLlmFallbackErrorMessage(reason, DEERFLOW_ERROR_FALLBACK_KEY, detail);
        }
        return null;
    }

    private static String buildLlmFallbackErrorMessage(String reason, String source, String detail) {
        String normalizedReason = normalizeLlmErrorReason(reason);
        // Shape is reason(source): detail, masked, and the reason stands in when the detail is
        // blank.
        return maskSensitiveText(
                normalizedReason + "(" + source + "): " + firstNonBlank(detail, normalizedReason)
        );
    }

    private static String normalizeLlmErrorReason(String reason) {
        // Worked case: " Timeout " becomes "llm_timeout", "llm_rate_limit" is kept as it is, and a
        // blank reason becomes "llm_error".
        String normalizedReason = StringUtils.isBlank(reason)
                ? "error"
                : reason.trim().toLowerCase(Locale.ROOT);
        if (normalizedReason.startsWith("llm_")) {
            return normalizedReason;
        }
        return "llm_" + normalizedReason;
    }

    private static JSONObject parseObject(Object rawData) {
        if (rawData instanceof JSONObject) {
            return (JSONObject) rawData;
        }
        if (rawData instanceof String) {
            String text = ((String) rawData).trim();
            // Only text that starts with '{' is parsed. Arrays, plain strings and other types give
            // null.
            if (text.startsWith("{")) {
                return JSON.parseObject(text);
            }
        }
        return null;
    }

    private static String extractContentText(Object content) {
        if (content == null) {
            return null;
        }
        // Non-string content, such as a list of content parts, is serialised to JSON text.
        if (content instanceof String) {
            return (String) content;
        }
        return JSON.toJSONString(content);
    }

    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        // Returns the first value that is not null or blank. If none qualifies, or the argument
        // array is null, it returns null.
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    private static String maskSensitiveText(String text) {
        if (text == null) {
            return null;
        }
        // Worked case: "Authorization: Bearer abc123" becomes "Authorization: Bearer ***", and
        // "sk-abcdefgh12" becomes "sk-***".
        return text.replaceAll(API_KEY_ASSIGNMENT_PATTERN, "$1" + SENSITIVE_VALUE_MASK)
                .replaceAll(AUTHORIZATION_BEARER_PATTERN, "$1" + SENSITIVE_VALUE_MASK)
                .replaceAll(OPENAI_KEY_PATTERN, "sk-" + SENSITIVE_VALUE_MASK);
    }

    private void sendRetryStatus(
            AgentInput input,
            AgentContext context,
            AgentCoreBridgeSseEmitter sseEmitter,
            DoraAgentRunRecord record,
            String status,
            int attempt,
            long delayMs
    ) {
        // Notices need an emitter and a run id. Without them the call does nothing.
        if (sseEmitter == null || record == null || StringUtils.isBlank(record.getRunId())) {
            return;
        }
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("type", RETRY_EVENT_TYPE);
        payload.put("status", status);
        payload.put("runId", record.getRunId());
        payload.put("attempt", attempt);
        payload.put("maxAttempts", MAX_RETRY_ATTEMPTS);
        payload.put("delayMs", delayMs);
        // An IOException from the adaptor is only logged, so a lost notice does not stop recovery.
        // Other exceptions propagate to the caller.
        try {
            protocolAdaptor.handleBridgeEvent(
                    AgentCoreBridgeSseEvent.custom(payload),
                    input,
                    context,
                    agentBean,
                    sseEmitter
            );
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(
                    "Failed to send AgentCoreBridge retry status, runId={}, status={}",
                    record.getRunId(),
                    status,
                    e
            );
        }
    }

    private void closeQuietly(AgentCoreBridgeRunStream stream) {
        // Accepts null, and a failure while closing is logged at info level instead of being
        // thrown.
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("AgentCoreBridge stream already closed");
        }
    }

    /**
     * Outcome of reading one stream: whether it ended, whether that ending was an error event, and
     * the first error message seen.
     */
    private static class ForwardRunResult {
        private final boolean success;
        private final boolean terminalError;
        private final String errorMessage;

        private ForwardRunResult(boolean success, boolean terminalError, String errorMessage) {
            this.success = success;
            this.terminalError = terminalError;
            this.errorMessage = errorMessage;
        }

        private boolean isCompleted() {
            // An error event also counts as completed, because recovery is only meant for streams
            // that stop without a terminal event.
            return success || terminalError;
        }

        private boolean hasStreamError() {
            // True for an error event or for any captured message, e.g. a fallback found in a
            // "values" event even though the stream ended with end.
            return terminalError || StringUtils.isNotBlank(errorMessage);
        }

        private String getErrorMessage() {
            // Supplies a generic text when a terminal error arrived without a message.
            return firstNonBlank(errorMessage, "AgentCoreBridge stream failed");
        }
    }

    /**
     * Written by the read callback and turned into a ForwardRunResult after reading ends.
     */
    private static class ForwardRunState {
        private boolean completed;
        private boolean terminalError;
        private String streamErrorMessage;
    }

    private void validate(AgentInput input, AgentContext context) {
        AgentCoreBridgeSseEmitter bridgeEmitter = context == null ? null
                : (AgentCoreBridgeSseEmitter) context.getRuntimeContext("bridgeSseEmitter");
        // Repeats the null checks and also requires a session and the emitter. Throwing here lands
        // in execute's catch, so the monitor records the failure.
        if (input == null || context == null || context.getSession() == null || bridgeEmitter == null) {
            throw new IllegalArgumentException("bridge-backed agent input/context is incomplete");
        }
        // An explicit run id permits an empty query, because joining a run that already exists
        // needs no new input.
        if (!hasRunnableInput(input)
                && StringUtils.isBlank(
                (String) context.getRuntimeContext("agentCoreBridgeRunId")
        )) {
            throw new IllegalArgumentException("query is required");
        }
    }

    private boolean hasRunnableInput(AgentInput input) {
        if (input == null) {
            return false;
        }
        // Any one of a query, files, public BI resources or public quotes is enough to start a new
        // run.
        return StringUtils.isNotBlank(input.getQuery())
                || input.getFiles() != null && !input.getFiles().isEmpty()
                || !AgentChatBiResourceSupport.extractPublicResources(input.getParameters()).isEmpty()
                || !AgentChatQuoteSupport.extractPublicQuotes(input.getParameters()).isEmpty();
    }

    private void ensureMonitorStarted(AgentInput input, AgentContext context) {
        if (monitorLogCollector == null) {
            return;
        }
        MonitorContext existing = context.getMonitorContext();
        // Starts monitoring only once per context. A monitor context created earlier is reused.
        if (existing == null) {
            monitorLogCollector.start(context, input, this);
        }
    }

    private void flushBridgeMonitorDetail(AgentContext context) {
        if (context == null || monitorLogCollector == null) {
            return;
        }
        BridgeMonitorRunDetail detail = (BridgeMonitorRunDetail)
                context.getRuntimeContext("bridgeMonitorDetail");
        if (detail == null) {
            return;
        }
        // Copies the bridge-side detail, including token counts, into the monitor record. It runs
        // after each stream that is read to its end.
        monitorLogCollector.mergeDetail(
                context,
                detail.getQueryId(),
                detail.getThreadId(),
                detail.getRunId(),
                detail.getFinalAnswer(),
                detail.getInputTokens(),
                detail.getOutputTokens(),
                detail.getTotalTokens()
        );
    }

    private void persistRunningMonitorIfReady(AgentContext context) {
        if (context == null || monitorLogCollector == null) {
            return;
        }
        MonitorContext monitorContext = context.getMonitorContext();
        // Runs on every event until the monitor context reports the running state as persisted.
        // After that it returns without doing anything.
        if (monitorContext == null || monitorContext.isRunningPersisted()) {
            return;
        }
        BridgeMonitorRunDetail detail = (BridgeMonitorRunDetail)
                context.getRuntimeContext("bridgeMonitorDetail");
        // Flushes only once the detail has a query id.
        if (detail != null && !StringUtils.isBlank(detail.getQueryId())) {
            flushBridgeMonitorDetail(context);
        }
    }

    private void updateThreadId(AgentContext context, String threadId) {
        // An empty or null thread id leaves the detail's current value unchanged.
        if (context == null || threadId == null || threadId.isEmpty()) {
            return;
        }
        BridgeMonitorRunDetail detail = (BridgeMonitorRunDetail)
                context.getRuntimeContext("bridgeMonitorDetail");
        if (detail != null) {
            detail.setThreadId(threadId);
        }
    }

    /**
     * Mutable recovery context for one agent turn.
     * It keeps the run record, current stream, retry count, and checkpoint
     * continuation flag together.
     */
    private static class BridgeRunExecution {
        /**
         * Replaced on every rejoin and continuation. executeRun closes the last one.
         */
        private AgentCoreBridgeRunStream stream;
        private DoraAgentRunRecord record;
        /**
         * Failure of the latest join attempt, held until forwardCurrentStream reads and clears it.
         */
        private Exception connectionFailure;
        /**
         * Number of rejoins made so far. It is never reset, even by a continuation, so the
         * five-retry limit covers the whole turn.
         */
        private int retryAttempt;
        /**
         * Set once a continuation run has been opened, limiting continuations to one per turn.
         */
        private boolean continuedFromCheckpoint;

        private BridgeRunExecution(DoraAgentRunRecord record) {
            this.record = record;
        }

        private AgentCoreBridgeRunStream getStream() {
            return stream;
        }

        private void setStream(AgentCoreBridgeRunStream stream) {
            this.stream = stream;
        }

        private DoraAgentRunRecord getRecord() {
            return record;
        }

        private void setRecord(DoraAgentRunRecord record) {
            this.record = record;
        }

        /**
         * Run id and last event id are read from the current record, so they change when a
         * continuation saves a new record.
         */
        private String getRunId() {
            return record == null ? null : record.getRunId();
        }

        private String getLastEventId() {
            return record == null ? null : record.getLastEventId();
        }

        private int getRetryAttempt() {
            return retryAttempt;
        }

        private int nextRetryAttempt() {
            // Increments before returning, so the first call returns 1.
            retryAttempt++;
            return retryAttempt;
        }

        private boolean isContinuedFromCheckpoint() {
            return continuedFromCheckpoint;
        }

        private void setContinuedFromCheckpoint(boolean continuedFromCheckpoint) {
            this.continuedFromCheckpoint = continuedFromCheckpoint;
        }

        private void setConnectionFailure(Exception connectionFailure) {
            this.connectionFailure = connectionFailure;
        }

        private Exception consumeConnectionFailure() {
            // Returns the stored failure and clears it, so each failure is reported on one pass
            // only.
            Exception failure = connectionFailure;
            connectionFailure = null;
            return failure;
        }
    }

    /**
     * Result of forwarding one bridge stream.
     * A failed stream is not immediately fatal because the recovery policy may
     * choose to join, continue from checkpoint, or complete from existing state.
     */
    private static class BridgeStreamOutcome {
        /**
         * Either completed with a result, or failed with an exception. The static factories never
         * set both.
         */
        private final boolean completed;
        private final ForwardRunResult result;
        private final Exception failure;

        private BridgeStreamOutcome(boolean completed, ForwardRunResult result, Exception failure) {
            this.completed = completed;
            this.result = result;
            this.failure = failure;
        }

        private static BridgeStreamOutcome completed(ForwardRunResult result) {
            return new BridgeStreamOutcome(true, result, null);
        }

        private static BridgeStreamOutcome failed(Exception failure) {
            return new BridgeStreamOutcome(false, null, failure);
        }

        private boolean isCompleted() {
            return completed;
        }

        private Exception getFailure() {
            return failure;
        }

        private ForwardRunResult getResult() {
            return result;
        }
    }

    private enum BridgeRecoveryAction {
        /**
         * RETRY_JOIN and CONTINUE_FROM_CHECKPOINT are carried out by recoverExecution. COMPLETE
         * and FAIL are handled directly in executeRun.
         */
        RETRY_JOIN,
        CONTINUE_FROM_CHECKPOINT,
        COMPLETE,
        FAIL
    }

    /**
     * Recovery decision for bridge stream failures.
     */
    private static class BridgeRecoveryDecision {
        private final BridgeRecoveryAction action;
        /**
         * Non-zero only for RETRY_JOIN, where it holds the wait taken from RETRY_DELAY_MS.
         */
        private final long delayMs;

        private BridgeRecoveryDecision(BridgeRecoveryAction action, long delayMs) {
            this.action = action;
            this.delayMs = delayMs;
        }

        private static BridgeRecoveryDecision retry(long delayMs) {
            return new BridgeRecoveryDecision(BridgeRecoveryAction.RETRY_JOIN, delayMs);
        }

        private static BridgeRecoveryDecision continueFromCheckpoint() {
            return new BridgeRecoveryDecision(BridgeRecoveryAction.CONTINUE_FROM_CHECKPOINT, 0L);
        }

        private static BridgeRecoveryDecision complete() {
            return new BridgeRecoveryDecision(BridgeRecoveryAction.COMPLETE, 0L);
        }

        private static BridgeRecoveryDecision fail() {
            return new BridgeRecoveryDecision(BridgeRecoveryAction.FAIL, 0L);
        }

        private BridgeRecoveryAction getAction() {
            return action;
        }

        private long getDelayMs() {
            return delayMs;
        }

        private boolean isComplete() {
            return action == BridgeRecoveryAction.COMPLETE;
        }

        private boolean isFail() {
            return action == BridgeRecoveryAction.FAIL;
        }
    }
}
