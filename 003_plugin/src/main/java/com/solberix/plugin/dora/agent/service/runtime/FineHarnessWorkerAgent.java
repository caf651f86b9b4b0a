/*
 * Runs an agent turn against a remote bridge that streams server-sent events. Each event is
 * relayed to the client emitter through the protocol adaptor, and progress is recorded in the run
 * registry. execute wraps the turn with validation, monitor bookkeeping and emitter completion.
 * executeRun drives a loop: it joins an existing run or opens a new one, forwards the stream, and
 * on failure asks decideRecovery whether to rejoin after a backoff delay, open one checkpoint
 * continuation run, or give up. A BridgeRunExecution carries the open stream, current run record,
 * pending connection failure and cumulative retry count across loop passes. Most inputs come from
 * string keys in the context's runtime map.
 */
package com.solberix.plugin.dora.agent.service.runtime;

import com.alibaba.fastjson2.JSON;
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
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunStream;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseEvent;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseFrame;
import com.solberix.plugin.dora.agent.service.chat.run.DoraAgentRunRecord;
import com.solberix.plugin.dora.agent.service.chat.run.DoraAgentRunRegistry;
import com.solberix.plugin.dora.agent.service.chat.run.DoraRunStatus;
import com.solberix.plugin.dora.agent.service.monitor.BridgeMonitorRunDetail;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FineHarnessWorkerAgent implements WorkerAgent {

    /**
     * Upper bound on rejoin attempts for the whole turn. The counter is never reset, so retries
     * that recovered still use up this budget.
     */
    private static final int MAX_RETRY_ATTEMPTS = 5;
    /**
     * Backoff delay per rejoin, indexed by the number of retries already made: the first retry
     * waits 2000 ms and the fifth 32000 ms. decideRecovery reads index retryAttempt only while it
     * is below MAX_RETRY_ATTEMPTS, so the array needs at least that many entries.
     */
    private static final long[] RETRY_DELAY_MS = new long[]{2000L, 4000L, 8000L, 16000L, 32000L};
    /**
     * Type and status values of the custom payload built by sendRetryStatus, which tells the
     * client about retrying, recovered and failed states.
     */
    private static final String RETRY_EVENT_TYPE = "agent_core_bridge_retry";
    private static final String RETRY_STATUS_RETRYING = "retrying";
    private static final String RETRY_STATUS_RECOVERED = "recovered";
    private static final String RETRY_STATUS_FAILED = "failed";

    private final AgentBean agentBean;
    private final List<Skill> skills;
    private final MonitorLogCollector monitorLogCollector;
    private final AgentCoreBridgeConnector bridgeConnector;
    private final DoraAgentRunRegistry runRegistry;
    private final AgentCoreBridgeProtocolAdaptor protocolAdaptor;
    private final BridgeRetrySleeper retrySleeper;

    /**
     * Uses the default sleeper; the package-private constructor fills in any null collaborator.
     */
    public FineHarnessWorkerAgent(AgentBean agentBean, List<Skill> skills, MonitorLogCollector monitorLogCollector,
                                  AgentCoreBridgeConnector bridgeConnector,
                                  DoraAgentRunRegistry runRegistry,
                                  AgentCoreBridgeProtocolAdaptor protocolAdaptor) {
        this(agentBean, skills, monitorLogCollector, bridgeConnector, runRegistry, protocolAdaptor,
                new DefaultBridgeRetrySleeper());
    }

    /**
     * A null bridge connector, run registry or protocol adaptor is looked up as a bean from
     * ConversationContext, and a null sleeper becomes the default one. The monitor collector may
     * stay null, and every use of it is guarded.
     */
    FineHarnessWorkerAgent(AgentBean agentBean, List<Skill> skills, MonitorLogCollector monitorLogCollector,
                           AgentCoreBridgeConnector bridgeConnector,
                           DoraAgentRunRegistry runRegistry,
                           AgentCoreBridgeProtocolAdaptor protocolAdaptor,
                           BridgeRetrySleeper retrySleeper) {
        this.agentBean = agentBean;
        // Copies the skills so later changes to the caller's list do not reach this agent; null
        // becomes an empty list.
        this.skills = skills == null ? new ArrayList<>() : new ArrayList<>(skills);
        this.monitorLogCollector = monitorLogCollector;
        this.bridgeConnector = bridgeConnector == null ? ConversationContext.getBean(AgentCoreBridgeConnector.class) : bridgeConnector;
        this.runRegistry = runRegistry == null ? ConversationContext.getBean(DoraAgentRunRegistry.class) : runRegistry;
        this.protocolAdaptor = protocolAdaptor == null ? ConversationContext.getBean(AgentCoreBridgeProtocolAdaptor.class) : protocolAdaptor;
        this.retrySleeper = retrySleeper == null ? new DefaultBridgeRetrySleeper() : retrySleeper;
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
        return agentBean.getSystemPrompt();
    }

    /**
     * No cognitive style is defined for this agent, so callers get null.
     */
    @Override
    public String getCognitiveStyle() {
        return null;
    }

    @Override
    public List<Skill> getSkills() {
        return skills;
    }

    @Override
    public void execute(AgentInput input, AgentContext context) throws AgentExecuteRuntimeException {
        // Thrown before the try block, so this case is neither reported to the monitor nor sent to
        // the emitter.
        if (input == null || context == null) {
            throw new IllegalStateException();
        }

        AgentSession session = context.getSession();
        // Read before validate runs so the catch block can use the emitter. When it is missing,
        // validate fails and the catch block has nothing to emit to.
        AgentCoreBridgeSseEmitter sseEmitter =
                (AgentCoreBridgeSseEmitter) context.getRuntimeContext("bridgeSseEmitter");

        try {
            validate(input, context);
            ensureMonitorStarted(input, context);
            executeRun(input, context, session, sseEmitter);

            // Also reached when the bridge sent an error event, because a terminal error counts as
            // a completed stream and executeRun returns normally.
            if (monitorLogCollector != null) {
                monitorLogCollector.success(context);
            }

            if (sseEmitter != null) {
                sseEmitter.complete();
            }
        } catch (Exception e) {
            // Any failure is reported to the collector, including validation errors raised before
            // ensureMonitorStarted ran.
            if (monitorLogCollector != null) {
                monitorLogCollector.error(context, e);
            }

            if (sseEmitter != null) {
                try {
                    // Turns the failure into a bridge error event so the client receives it in the
                    // same format as streamed events, with a fixed message when the exception has
                    // none. Failures while emitting are only logged, so the original failure is
                    // still rethrown below.
                    protocolAdaptor.handleBridgeEvent(AgentCoreBridgeSseEvent.error(
                                    StringUtils.isBlank(e.getMessage()) ? "Bridge runtime failed" : e.getMessage()),
                            input, context, agentBean, sseEmitter);
                    sseEmitter.completeWithError(e);
                } catch (Exception emitException) {
                    FineLoggerFactory.getLogger().error("[FineHarnessWorkerAgent] Failed to emit raw error", emitException);
                }
            }

            throw new AgentExecuteRuntimeException("Bridge runtime failed", e);
        }
    }

    /**
     * Loops until a stream ends with an end or error event, or until recovery gives up. Each pass
     * forwards the current stream. A failed pass goes to decideRecovery, which either swaps the
     * stream inside execution and loops again, or leads to failExecution and a rethrow of that
     * same exception. Exceptions thrown by prepareExecution or recoverExecution leave the loop at
     * once, without failExecution.
     */
    private void executeRun(AgentInput input, AgentContext context, AgentSession session,
                            AgentCoreBridgeSseEmitter sseEmitter) throws Exception {
        BridgeRunExecution execution = null;
        try {
            execution = prepareExecution(input, context, session, sseEmitter);
            while (true) {
                BridgeStreamOutcome outcome = forwardCurrentStream(execution, input, context, sseEmitter);
                if (outcome.isCompleted()) {
                    return;
                }

                BridgeRecoveryDecision decision = decideRecovery(execution, outcome.getFailure());
                if (decision.isFail()) {
                    failExecution(execution, input, context, sseEmitter);
                    throw outcome.getFailure();
                }

                recoverExecution(execution, decision, input, context, session, sseEmitter);
            }
        } finally {
            // Closes whichever stream is current at exit; earlier streams were already closed by
            // the recovery steps that replaced them.
            if (execution != null) {
                closeQuietly(execution.getStream());
            }
        }
    }

    /**
     * If there is a run record with a run id, joins that run's stream at the resolved last event
     * id. Otherwise opens a new run, saves a RUNNING record for it and publishes its run id under
     * agentCoreBridgeRunId.
     */
    private BridgeRunExecution prepareExecution(AgentInput input, AgentContext context, AgentSession session,
                                               AgentCoreBridgeSseEmitter sseEmitter) throws Exception {
        DoraAgentRunRecord record = resolveRunRecord(input, context);
        BridgeRunExecution execution = new BridgeRunExecution(record);
        if (record != null && StringUtils.isNotBlank(record.getRunId())) {
            // A join failure is stored rather than thrown. The first loop pass then reports it, so
            // decideRecovery can retry or continue from a checkpoint instead of failing outright.
            try {
                execution.setStream(bridgeConnector.joinRunStream(session.getSessionId(), record.getRunId(),
                        resolveLastEventId(context, record)));
                updateTraceAndThreadContext(execution, context, session, sseEmitter, resolveLastEventId(context, record));
            } catch (Exception e) {
                execution.setConnectionFailure(e);
            }
            return execution;
        }

        // A failure to open a new run is thrown straight out, since there is no run id yet to
        // recover.
        execution.setStream(openNewRunStream(input, context, session));
        // Saved only after the bridge returned a run id, which openNewRunStream checks is not
        // blank.
        execution.setRecord(runRegistry.save(DoraAgentRunRecord.builder()
                .sessionId(session.getSessionId())
                .queryId(resolveQueryId(context))
                .agentId(agentBean.getId())
                .runId(execution.getStream().getRunId())
                .userId(input.getUserId())
                .status(DoraRunStatus.RUNNING)
                .build()));
        // Lets resolveRunRecord find this run as the explicit run id in a later call with the same
        // context.
        context.putRuntimeContext("agentCoreBridgeRunId", execution.getRunId());
        updateTraceAndThreadContext(execution, context, session, sseEmitter, resolveLastEventId(context, execution.getRecord()));
        return execution;
    }

    /**
     * Sends the agent, input, session, query id, run scene and thinking flag. A response without a
     * run id is rejected, because every later join, status update and retry payload is keyed by
     * it.
     */
    private AgentCoreBridgeRunStream openNewRunStream(AgentInput input, AgentContext context, AgentSession session) {
        AgentCoreBridgeRunStream stream = bridgeConnector.openRunStream(AgentCoreBridgeRunRequest.builder()
                .agentBean(agentBean)
                .input(input)
                .session(session)
                .queryId(resolveQueryId(context))
                .runScene(resolveRunScene(context))
                .thinkingEnabled(resolveThinkingEnabled(context))
                .build());
        if (StringUtils.isBlank(stream.getRunId())) {
            throw new IllegalStateException("AgentCoreBridge run id is missing from stream response");
        }
        return stream;
    }

    private BridgeStreamOutcome forwardCurrentStream(BridgeRunExecution execution, AgentInput input,
                                                     AgentContext context,
                                                     AgentCoreBridgeSseEmitter sseEmitter) {
        // A stored join failure is consumed once. The pass after a successful rejoin therefore
        // reads the new stream instead of failing again.
        Exception connectionFailure = execution.consumeConnectionFailure();
        if (connectionFailure != null) {
            return BridgeStreamOutcome.failed(connectionFailure);
        }

        try {
            ForwardRunResult result = forwardRunStream(execution.getStream(), input, context, sseEmitter, execution.getRecord());
            if (result.isCompleted()) {
                return BridgeStreamOutcome.completed();
            }
            // A stream that reaches end of input without an end or error event becomes an
            // EOFException. isRetryableStreamException treats that as retryable, so a dropped
            // connection leads to a rejoin.
            return BridgeStreamOutcome.failed(new EOFException("AgentCoreBridge stream ended before completion"));
        } catch (Exception e) {
            return BridgeStreamOutcome.failed(e);
        }
    }

    /**
     * Checks in a fixed order. Without a run id nothing can be rejoined. A 404 run-not-found
     * failure opens a checkpoint continuation, but only once per turn. Otherwise a retryable
     * failure is retried while fewer than five retries were made. Example: with retryAttempt 2 a
     * retryable failure gets an 8000 ms delay, and with retryAttempt 5 it gets fail.
     */
    private BridgeRecoveryDecision decideRecovery(BridgeRunExecution execution, Exception failure) {
        if (StringUtils.isBlank(execution.getRunId())) {
            return BridgeRecoveryDecision.fail();
        }

        if (!execution.isContinuedFromCheckpoint()
                && canContinueFromCheckpoint(execution.getRecord(), failure)) {
            return BridgeRecoveryDecision.continueFromCheckpoint();
        }

        if (isRetryableStreamException(failure) && execution.getRetryAttempt() < MAX_RETRY_ATTEMPTS) {
            // The delay is picked before retryJoin increments the counter, so a count of n reads
            // index n.
            return BridgeRecoveryDecision.retry(RETRY_DELAY_MS[execution.getRetryAttempt()]);
        }

        return BridgeRecoveryDecision.fail();
    }

    private void recoverExecution(BridgeRunExecution execution, BridgeRecoveryDecision decision, AgentInput input,
                                  AgentContext context, AgentSession session,
                                  AgentCoreBridgeSseEmitter sseEmitter) throws Exception {
        // FAIL decisions are handled by executeRun before this call, so only the two recovery
        // actions reach this dispatch.
        if (decision.getAction() == BridgeRecoveryAction.RETRY_JOIN) {
            retryJoin(execution, decision.getDelayMs(), input, context, session, sseEmitter);
            return;
        }

        if (decision.getAction() == BridgeRecoveryAction.CONTINUE_FROM_CHECKPOINT) {
            continueFromCheckpoint(execution, input, context, session, sseEmitter);
        }
    }

    /**
     * Increments the cumulative retry count, tells the client it is retrying, closes the old
     * stream, waits, and rejoins the same run from the last event id held in the current record. A
     * rejoin failure is stored in execution, so the next loop pass feeds it back into
     * decideRecovery, which may retry again with the next delay.
     */
    private void retryJoin(BridgeRunExecution execution, long delayMs, AgentInput input, AgentContext context,
                           AgentSession session, AgentCoreBridgeSseEmitter sseEmitter) throws Exception {
        int attempt = execution.nextRetryAttempt();
        FineLoggerFactory.getLogger().info("AgentCoreBridge stream disconnected, retrying join, sessionId={}, runId={}, "
                        + "attempt={}, maxAttempts={}, delayMs={}",
                session.getSessionId(), execution.getRunId(), attempt, MAX_RETRY_ATTEMPTS, delayMs);
        sendRetryStatus(input, context, sseEmitter, execution.getRecord(), RETRY_STATUS_RETRYING,
                attempt, delayMs);
        // Closed before the sleep so the dead connection is not held while waiting.
        closeQuietly(execution.getStream());
        retrySleeper.sleep(delayMs);
        try {
            execution.setStream(bridgeConnector.joinRunStream(session.getSessionId(), execution.getRunId(),
                    execution.getLastEventId()));
            updateTraceAndThreadContext(execution, context, session, sseEmitter, execution.getLastEventId());
            sendRetryStatus(input, context, sseEmitter, execution.getRecord(), RETRY_STATUS_RECOVERED,
                    attempt, 0L);
        } catch (Exception retryFailure) {
            execution.setConnectionFailure(retryFailure);
        } finally {
            // Checks the interrupt flag without clearing it. The InterruptedException thrown here
            // propagates out of executeRun directly rather than through decideRecovery, so no
            // failed notice is sent and the registry status is not changed.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("AgentCoreBridge stream retry interrupted");
            }
        }
    }

    /**
     * Used when the bridge no longer knows the run. Marks the old run as ERROR, opens a new run
     * with the continue-from-checkpoint flag, saves a RUNNING record for it and points the
     * context's run id at it. The trace context gets a null last event id because the new record
     * has none yet. The flag set here stops decideRecovery from doing this twice.
     */
    private void continueFromCheckpoint(BridgeRunExecution execution, AgentInput input, AgentContext context,
                                        AgentSession session, AgentCoreBridgeSseEmitter sseEmitter) {
        String previousRunId = execution.getRunId();
        FineLoggerFactory.getLogger().info("AgentCoreBridge run is missing during join, opening checkpoint "
                        + "continuation, sessionId={}, runId={}",
                session.getSessionId(), previousRunId);
        runRegistry.updateStatus(previousRunId, DoraRunStatus.ERROR);
        closeQuietly(execution.getStream());
        // If opening fails, the exception leaves executeRun directly. By then the old run is
        // already marked ERROR and its stream is closed.
        execution.setStream(openCheckpointContinuationRunStream(input, context, session));
        execution.setRecord(runRegistry.save(DoraAgentRunRecord.builder()
                .sessionId(session.getSessionId())
                .queryId(resolveQueryId(context))
                .agentId(agentBean.getId())
                .runId(execution.getStream().getRunId())
                .userId(input.getUserId())
                .status(DoraRunStatus.RUNNING)
                .build()));
        execution.setContinuedFromCheckpoint(true);
        context.putRuntimeContext("agentCoreBridgeRunId", execution.getRunId());
        updateTraceAndThreadContext(execution, context, session, sseEmitter, null);
        // The recovered notice carries the current retry count rather than a new attempt number,
        // since a continuation does not use up a retry.
        sendRetryStatus(input, context, sseEmitter, execution.getRecord(), RETRY_STATUS_RECOVERED,
                execution.getRetryAttempt(), 0L);
    }

    private void failExecution(BridgeRunExecution execution, AgentInput input, AgentContext context,
                               AgentCoreBridgeSseEmitter sseEmitter) {
        // Without a run id nothing was registered, so there is no notice to send and no status to
        // record.
        if (StringUtils.isBlank(execution.getRunId())) {
            return;
        }

        sendRetryStatus(input, context, sseEmitter, execution.getRecord(), RETRY_STATUS_FAILED,
                execution.getRetryAttempt(), 0L);
        // Marked ERROR after the notice, so the registry shows the failure before executeRun
        // rethrows.
        runRegistry.updateStatus(execution.getRunId(), DoraRunStatus.ERROR);
    }

    private void updateTraceAndThreadContext(BridgeRunExecution execution, AgentContext context,
                                             AgentSession session, AgentCoreBridgeSseEmitter sseEmitter,
                                             String lastEventId) {
        // Pushes the session, query id, current run id and given last event id to the emitter, and
        // copies the stream's thread id into the monitor detail. It is repeated after every join,
        // rejoin and continuation because the run or stream may have changed.
        if (sseEmitter != null) {
            sseEmitter.updateTraceContext(session.getSessionId(), resolveQueryId(context), execution.getRunId(), lastEventId);
        }
        if (execution.getStream() != null) {
            updateThreadId(context, execution.getStream().getThreadId());
        }
    }

    private AgentCoreBridgeRunStream openCheckpointContinuationRunStream(AgentInput input, AgentContext context,
                                                                         AgentSession session) {
        // Same request as openNewRunStream with the continueFromCheckpoint flag set. A blank run
        // id in the response is rejected for the same reason.
        AgentCoreBridgeRunStream stream = bridgeConnector.openRunStream(AgentCoreBridgeRunRequest.builder()
                .agentBean(agentBean)
                .input(input)
                .session(session)
                .queryId(resolveQueryId(context))
                .runScene(resolveRunScene(context))
                .thinkingEnabled(resolveThinkingEnabled(context))
                .continueFromCheckpoint(true)
                .build());
        if (StringUtils.isBlank(stream.getRunId())) {
            throw new IllegalStateException("AgentCoreBridge continuation run id is missing from stream response");
        }
        return stream;
    }

    /**
     * An explicit run id in the runtime map wins. Its registry record is reused, or a RUNNING
     * record is created for it with the context's last event id when the registry has none.
     * Without an explicit id, the active run for the session and query id is looked up. That
     * lookup may return null, which makes prepareExecution open a new run.
     */
    private DoraAgentRunRecord resolveRunRecord(AgentInput input, AgentContext context) {
        String runId = (String) context.getRuntimeContext("agentCoreBridgeRunId");
        if (StringUtils.isNotBlank(runId)) {
            DoraAgentRunRecord record = runRegistry.findByRunId(runId);
            if (record != null) {
                return record;
            }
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

        return runRegistry.findActive(input.getSessionId(), resolveQueryId(context));
    }

    /**
     * Chooses where a join starts. A last event id in the runtime map comes first. An explicit run
     * id without one gives null. Otherwise the id stored in the record is used. Example: run id r1
     * with no last event id in the map gives null even if the record holds 42, and an empty map
     * gives 42. The record must be non-null on the last path.
     */
    private String resolveLastEventId(AgentContext context, DoraAgentRunRecord record) {
        String lastEventId = (String) context.getRuntimeContext("agentCoreBridgeLastEventId");
        if (StringUtils.isNotBlank(lastEventId)) {
            return lastEventId;
        }

        String explicitRunId = (String) context.getRuntimeContext("agentCoreBridgeRunId");
        if (StringUtils.isNotBlank(explicitRunId)) {
            return null;
        }

        return record.getLastEventId();
    }

    /**
     * Blank query ids, including empty strings, become null, so requests and records carry either
     * a real id or none.
     */
    private String resolveQueryId(AgentContext context) {
        String queryId = (String) context.getRuntimeContext("queryId");
        return StringUtils.isNotBlank(queryId) ? queryId : null;
    }

    /**
     * Plain cast from the runtime map; gives null when unset and throws ClassCastException for a
     * value of another type, as does resolveThinkingEnabled.
     */
    private AgentRunScene resolveRunScene(AgentContext context) {
        return (AgentRunScene) context.getRuntimeContext("agentRunScene");
    }

    private Boolean resolveThinkingEnabled(AgentContext context) {
        return (Boolean) context.getRuntimeContext("thinkingEnabled");
    }

    /**
     * Parses the server-sent event stream line by line in UTF-8. Non-blank lines go into the
     * current frame, lines starting with a colon are skipped as comments, and a blank line
     * dispatches the frame as one event and starts a new one. Reading continues to end of input
     * even after an end event. A frame not followed by a blank line before the input ends is never
     * dispatched.
     */
    private ForwardRunResult forwardRunStream(AgentCoreBridgeRunStream stream, AgentInput input, AgentContext context,
                                             AgentCoreBridgeSseEmitter sseEmitter,
                                             DoraAgentRunRecord record) throws Exception {
        if (stream == null || stream.getInputStream() == null) {
            throw new IllegalStateException("AgentCoreBridge stream is empty");
        }
        boolean completed = false;
        boolean terminalError = false;
        AgentCoreBridgeSseFrame frame = new AgentCoreBridgeSseFrame();
        // The reader is not closed here; the underlying stream is closed by closeQuietly when it
        // is replaced or the turn ends.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                if (frame.hasContent()) {
                    AgentCoreBridgeSseEvent event = frame.toEvent();
                    // A stream_error whose data reads like a network disconnect is thrown as
                    // EOFException before it is forwarded or recorded. The client does not see it,
                    // and the run is rejoined instead of ending.
                    if (isRetryableBridgeStreamError(event)) {
                        throw new EOFException(getEventDataText(event));
                    }
                    // Forwarded before the registry update, so the stored last event id only
                    // advances past events the adaptor handled without throwing.
                    protocolAdaptor.handleBridgeEvent(event, input, context, agentBean, sseEmitter);
                    updateRunRecord(record, event);
                    // An end event marks success, and an error or stream_error event marks a
                    // terminal error; either one makes ForwardRunResult report completion, so no
                    // retry follows.
                    if ("end".equals(event.getEvent())) {
                        completed = true;
                    } else if ("error".equals(event.getEvent()) || "stream_error".equals(event.getEvent())) {
                        terminalError = true;
                    }
                }
                frame = new AgentCoreBridgeSseFrame();
                continue;
            }
            if (line.startsWith(":")) {
                continue;
            }
            frame.accept(line);
        }
        // Reached only when the stream ends without an exception, so a failed pass does not flush
        // the monitor detail.
        flushBridgeMonitorDetail(context);
        return new ForwardRunResult(completed, terminalError);
    }

    private void updateRunRecord(DoraAgentRunRecord record, AgentCoreBridgeSseEvent event) {
        // Stores each event id as the run's last event id in the registry, and maps end to SUCCESS
        // and error or stream_error to ERROR. Other events leave the status unchanged.
        if (record == null || event == null || StringUtils.isBlank(record.getRunId())) {
            return;
        }
        if (StringUtils.isNotBlank(event.getId())) {
            runRegistry.updateLastEventId(record.getRunId(), event.getId());
        }
        if ("end".equals(event.getEvent())) {
            runRegistry.updateStatus(record.getRunId(), DoraRunStatus.SUCCESS);
        } else if ("error".equals(event.getEvent()) || "stream_error".equals(event.getEvent())) {
            runRegistry.updateStatus(record.getRunId(), DoraRunStatus.ERROR);
        }
    }

    private boolean isRetryableBridgeStreamError(AgentCoreBridgeSseEvent event) {
        // Only stream_error events qualify, and only when their data text contains a disconnect or
        // timeout phrase. Other stream_error events are forwarded and end the run as terminal
        // errors.
        if (event == null || !"stream_error".equals(event.getEvent())) {
            return false;
        }
        return containsRetryableDisconnectText(getEventDataText(event));
    }

    private boolean isRetryableStreamException(Exception e) {
        // Interrupts are never retried. Any IOException, which includes EOFException and
        // SocketTimeoutException, is retried without reading its text. Other exceptions are judged
        // by the messages of their whole cause chain, where a 400, 401, 403 or 404 status beats
        // retryable text. Example: status=503 or Read timed out is retried, but status=401 read
        // timed out is not.
        if (e instanceof InterruptedException) {
            return false;
        }
        if (e instanceof EOFException || e instanceof SocketTimeoutException) {
            return true;
        }
        if (e instanceof IOException) {
            return true;
        }
        String message = collectExceptionText(e);
        if (containsNonRetryableStatus(message)) {
            return false;
        }
        return containsRetryableDisconnectText(message) || containsRetryableStatus(message);
    }

    private boolean canContinueFromCheckpoint(DoraAgentRunRecord record, Exception e) {
        // Needs a run id and both phrases somewhere in the lower-cased cause chain text, so a bare
        // 404 or the phrase alone does not qualify.
        if (record == null || StringUtils.isBlank(record.getRunId())) {
            return false;
        }
        String message = collectExceptionText(e);
        if (StringUtils.isBlank(message)) {
            return false;
        }
        String lowerText = message.toLowerCase(Locale.ROOT);
        return lowerText.contains("status=404")
                && lowerText.contains("run not found or already completed");
    }

    private String collectExceptionText(Throwable throwable) {
        // Joins every non-null message of the exception and its causes, one per line, and returns
        // an empty string when none has a message.
        StringBuilder builder = new StringBuilder();
        Throwable current = throwable;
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
        // Case-insensitive substring checks. Because eof and timeout also match alone, any text
        // containing them counts, for example Premature EOF or idle timeout.
        String lowerText = text.toLowerCase(Locale.ROOT);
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
        // Matches the literal text status=NNN for 502, 503, 504, 408 and 429; other ways of
        // writing a status do not match.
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
        // Checked before the retryable lists in isRetryableStreamException, so these statuses
        // block a retry even when disconnect text is also present.
        String lowerText = text.toLowerCase(Locale.ROOT);
        return lowerText.contains("status=400")
                || lowerText.contains("status=401")
                || lowerText.contains("status=403")
                || lowerText.contains("status=404");
    }

    private String getEventDataText(AgentCoreBridgeSseEvent event) {
        // A null event or null data gives an empty string, a string payload is used as is, and any
        // other payload is serialized to JSON with fastjson2.
        if (event == null || event.getData() == null) {
            return "";
        }
        if (event.getData() instanceof String) {
            return (String) event.getData();
        }
        return JSON.toJSONString(event.getData());
    }

    private void sendRetryStatus(AgentInput input, AgentContext context, AgentCoreBridgeSseEmitter sseEmitter,
                                  DoraAgentRunRecord record, String status, int attempt, long delayMs) {
        // Skipped without an emitter or without a record that has a run id, so failures before any
        // run exists send no notice.
        if (sseEmitter == null || record == null || StringUtils.isBlank(record.getRunId())) {
            return;
        }

        // For the first retry the client sees attempt 1 with delayMs 2000; recovered and failed
        // notices carry delayMs 0.
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", RETRY_EVENT_TYPE);
        payload.put("status", status);
        payload.put("runId", record.getRunId());
        payload.put("attempt", attempt);
        payload.put("maxAttempts", MAX_RETRY_ATTEMPTS);
        payload.put("delayMs", delayMs);
        try {
            protocolAdaptor.handleBridgeEvent(AgentCoreBridgeSseEvent.custom(payload), input, context, agentBean, sseEmitter);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("Failed to send AgentCoreBridge retry status, runId={}, status={}",
                    record.getRunId(), status, e);
        }
    }

    private void closeQuietly(AgentCoreBridgeRunStream stream) {
        if (stream == null) {
            return;
        }
        // Exceptions from close are logged at info level and dropped, so closing an already closed
        // stream does not interrupt recovery or cleanup.
        try {
            stream.close();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("AgentCoreBridge stream already closed");
        }
    }

    private void validate(AgentInput input, AgentContext context) {
        AgentCoreBridgeSseEmitter bridgeEmitter = context == null ? null
                : (AgentCoreBridgeSseEmitter) context.getRuntimeContext("bridgeSseEmitter");
        // Requires a session and an emitter in the context.
        if (input == null || context == null || context.getSession() == null || bridgeEmitter == null) {
            throw new IllegalArgumentException("bridge-backed agent input/context is incomplete");
        }
        // A blank query is allowed only when an explicit run id is set, because then
        // resolveRunRecord returns a record with that id and the turn joins that run instead of
        // opening a new one.
        if (StringUtils.isBlank(input.getQuery())
                && StringUtils.isBlank((String) context.getRuntimeContext("agentCoreBridgeRunId"))) {
            throw new IllegalArgumentException("query is required");
        }
    }

    private void ensureMonitorStarted(AgentInput input, AgentContext context) {
        if (monitorLogCollector == null) {
            return;
        }
        // Starts monitoring only when the context has no monitor context yet, so an already
        // monitored context is not started twice.
        MonitorContext existing = context.getMonitorContext();
        if (existing != null) {
            return;
        }
        monitorLogCollector.start(context, input, this);
    }

    /**
     * Merge the bridge run detail back into the monitor context once the stream has been read.
     */
    private void flushBridgeMonitorDetail(AgentContext context) {
        // Does nothing without a collector or a bridgeMonitorDetail entry in the runtime map. This
        // class itself only sets the detail's thread id, via updateThreadId.
        if (context == null || monitorLogCollector == null) {
            return;
        }
        BridgeMonitorRunDetail detail = (BridgeMonitorRunDetail) context.getRuntimeContext("bridgeMonitorDetail");
        if (detail == null) {
            return;
        }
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

    /**
     * Write the latest bridge thread_id into the per-query monitor detail snapshot.
     */
    private void updateThreadId(AgentContext context, String threadId) {
        // Null or empty thread ids are ignored, so a stream without one does not clear an id set
        // earlier.
        if (context == null || threadId == null || threadId.isEmpty()) {
            return;
        }
        BridgeMonitorRunDetail detail = (BridgeMonitorRunDetail) context.getRuntimeContext("bridgeMonitorDetail");
        if (detail != null) {
            detail.setThreadId(threadId);
        }
    }

    /**
     * success is set by an end event and terminalError by an error or stream_error event; a stream
     * that just stops has both false.
     */
    private static class ForwardRunResult {
        private final boolean success;
        private final boolean terminalError;

        private ForwardRunResult(boolean success, boolean terminalError) {
            this.success = success;
            this.terminalError = terminalError;
        }

        /**
         * Terminal errors count as completed, so executeRun ends without retrying.
         */
        private boolean isCompleted() {
            return success || terminalError;
        }
    }

    /**
     * Mutable state of one turn that outlives each loop pass in executeRun. Run id and last event
     * id are read through the current record, so replacing the record on continuation switches
     * both.
     */
    private static class BridgeRunExecution {
        private AgentCoreBridgeRunStream stream;
        private DoraAgentRunRecord record;
        private Exception connectionFailure;
        /**
         * Retries made so far in this turn. It is never reset, not even after a successful rejoin
         * or a continuation.
         */
        private int retryAttempt;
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
            // Returns the stored failure and clears it, so each stored failure yields exactly one
            // failed pass.
            Exception failure = connectionFailure;
            connectionFailure = null;
            return failure;
        }
    }

    /**
     * Result of one pass: either completed, or not completed with the failure that decideRecovery
     * inspects and executeRun may rethrow.
     */
    private static class BridgeStreamOutcome {
        private final boolean completed;
        private final Exception failure;

        private BridgeStreamOutcome(boolean completed, Exception failure) {
            this.completed = completed;
            this.failure = failure;
        }

        private static BridgeStreamOutcome completed() {
            return new BridgeStreamOutcome(true, null);
        }

        private static BridgeStreamOutcome failed(Exception failure) {
            return new BridgeStreamOutcome(false, failure);
        }

        private boolean isCompleted() {
            return completed;
        }

        private Exception getFailure() {
            return failure;
        }
    }

    private enum BridgeRecoveryAction {
        RETRY_JOIN,
        CONTINUE_FROM_CHECKPOINT,
        FAIL
    }

    /**
     * delayMs is only set for RETRY_JOIN; the other actions carry 0.
     */
    private static class BridgeRecoveryDecision {
        private final BridgeRecoveryAction action;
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

        private static BridgeRecoveryDecision fail() {
            return new BridgeRecoveryDecision(BridgeRecoveryAction.FAIL, 0L);
        }

        private BridgeRecoveryAction getAction() {
            return action;
        }

        private long getDelayMs() {
            return delayMs;
        }

        private boolean isFail() {
            return action == BridgeRecoveryAction.FAIL;
        }
    }
}
