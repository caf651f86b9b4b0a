/*
 * Tracks one agent run's monitoring record by attaching a MonitorContext to the AgentContext and
 * saving it through a MonitorRecorder. start creates and attaches the context once. success,
 * error, abort and mergeDetail then look it up from the AgentContext, change its state and persist
 * it, and each does nothing when no context is attached. Persistence waits until a query id is
 * bound, then performs one save to obtain a log id, and later changes are written through update.
 */
package com.solberix.plugin.dora.agent.core.monitor;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.core.Agent;
import com.solberix.plugin.dora.agent.core.session.AgentContext;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.fr.log.FineLoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MonitorLogCollector {

    private final MonitorRecorder recorder;

    public MonitorLogCollector(MonitorRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Idempotent per AgentContext: an existing context is returned unchanged, so a repeated call
     * keeps the first context and its state. Agent, user and input are optional and only fill
     * fields when present. Nothing is persisted here; persistence happens on the later calls.
     */
    public MonitorContext start(AgentContext agentContext, AgentInput agentInput, Agent agent) {
        if (agentContext == null) {
            return null;
        }

        MonitorContext existing = agentContext.getMonitorContext();
        if (existing != null) {
            return existing;
        }

        MonitorContext ctx = new MonitorContext(null);
        ctx.setSessionId(agentContext.getSessionId());

        if (agent != null) {
            ctx.setAgentId(agent.getId());
            ctx.setAgentName(agent.getName());
        }

        UserAuthority userAuthority = agentContext.getUserAuthority();
        if (userAuthority != null) {
            ctx.setUserId(userAuthority.getUserId());
            ctx.setUserName(userAuthority.getUserName());
        }

        if (agentInput != null) {
            ctx.setQuery(agentInput.getQuery());
        }

        ctx.markRunning();
        agentContext.setMonitorContext(ctx);

        FineLoggerFactory.getLogger().info(
                "MonitorLogCollector: start, queryId={}, sessionId={}",
                ctx.getQueryId(), ctx.getSessionId());

        return ctx;
    }

    public void success(AgentContext agentContext) {
        MonitorContext ctx = getContext(agentContext);
        if (ctx == null) {
            return;
        }

        ctx.markSuccess();
        persist(ctx);

        FineLoggerFactory.getLogger().info(
                "MonitorLogCollector: success, queryId={}, latencyMs={}",
                ctx.getQueryId(), ctx.getLatencyMs());
    }

    /**
     * The throwable's full stack trace becomes the error message, and a null throwable is recorded
     * as "Unknown error".
     */
    public void error(AgentContext agentContext, Throwable exception) {
        MonitorContext ctx = getContext(agentContext);
        if (ctx == null) {
            return;
        }

        String errorMsg = formatError(exception);
        ctx.markError(errorMsg);
        persist(ctx);

        FineLoggerFactory.getLogger().info(
                "MonitorLogCollector: error, queryId={}, errorMessage={}",
                ctx.getQueryId(), ctx.getErrorMessage());
    }

    /**
     * Records the given message as is, with no stack trace.
     */
    public void error(AgentContext agentContext, String errorMessage) {
        MonitorContext ctx = getContext(agentContext);
        if (ctx == null) {
            return;
        }

        ctx.markError(errorMessage);
        persist(ctx);

        FineLoggerFactory.getLogger().info(
                "MonitorLogCollector: error, queryId={}, errorMessage={}",
                ctx.getQueryId(), ctx.getErrorMessage());
    }

    public void abort(AgentContext agentContext) {
        MonitorContext ctx = getContext(agentContext);
        if (ctx == null) {
            return;
        }

        ctx.markAborted();
        persist(ctx);

        FineLoggerFactory.getLogger().info(
                "MonitorLogCollector: aborted, queryId={}, latencyMs={}",
                ctx.getQueryId(), ctx.getLatencyMs());
    }

    /**
     * Binds the query id first because persist skips contexts without a bound query id. This lets
     * the merged thread, run, answer and token values be stored in this same call.
     */
    public void mergeDetail(AgentContext agentContext, String queryId, String threadId,
                            String runId, String finalAnswer,
                            Long inputTokens, Long outputTokens, Long totalTokens) {
        MonitorContext ctx = getContext(agentContext);
        if (ctx == null) {
            return;
        }

        ctx.bindQueryId(queryId);
        ctx.mergeThreadId(threadId);
        ctx.mergeRunId(runId);
        ctx.mergeFinalAnswer(finalAnswer);
        ctx.mergeTokenUsage(inputTokens, outputTokens, totalTokens);

        persist(ctx);
    }

    private MonitorContext getContext(AgentContext agentContext) {
        if (agentContext == null) {
            return null;
        }
        return agentContext.getMonitorContext();
    }

    private String formatError(Throwable exception) {
        if (exception == null) {
            return "Unknown error";
        }
        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * A context without a bound query id is skipped. With no log id yet, save is called, and if
     * that leaves a log id on a context still RUNNING, the context is marked as running-persisted.
     * Once a log id exists, later calls update that record instead of saving a new one.
     */
    private void persist(MonitorContext context) {
        if (context == null || !context.hasBoundQueryId()) {
            return;
        }
        if (context.getMonitorLogId() == null || context.getMonitorLogId().isEmpty()) {
            recorder.save(context);
            if (context.getStatus() == MonitorStatus.RUNNING
                    && context.getMonitorLogId() != null && !context.getMonitorLogId().isEmpty()) {
                context.markRunningPersisted();
            }
        } else {
            recorder.update(context);
        }
    }
}
