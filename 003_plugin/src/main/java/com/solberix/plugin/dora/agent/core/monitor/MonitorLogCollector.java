/*
 * Keeps one monitoring record per agent run and stores it on the AgentContext. start builds a
 * MonitorContext from the session, agent, user and query, marks it running and attaches it to the
 * context. Later calls to success, error, abort and mergeDetail read that same context back,
 * change its state and pass it to persist. persist writes through the MonitorRecorder only once
 * the context reports a bound query id. Any of these calls made before start, or with a null
 * context, does nothing because no monitor context is found.
 */
package com.solberix.plugin.dora.agent.core.monitor;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.core.Agent;
import com.solberix.plugin.dora.agent.core.session.AgentContext;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.fr.log.FineLoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 统一监控日志收集器。
 */
public class MonitorLogCollector {

    /**
     * Receives every write from persist, which chooses save or update on each call.
     */
    private final MonitorRecorder recorder;

    public MonitorLogCollector(MonitorRecorder recorder) {
        this.recorder = recorder;
    }

    public MonitorContext start(AgentContext ctx, AgentInput input, Agent agent) {
        if (ctx == null) {
            return null;
        }
        // Returning an existing context makes start idempotent per AgentContext. A second call
        // gives back the first context unchanged and does not re-read the agent, user or query.
        MonitorContext existed = ctx.getMonitorContext();
        if (existed != null) {
            return existed;
        }
        MonitorContext context = new MonitorContext(null);
        context.setSessionId(ctx.getSessionId());
        if (agent != null) {
            context.setAgentId(agent.getId());
            context.setAgentName(agent.getName());
        }
        UserAuthority userAuthority = ctx.getUserAuthority();
        if (userAuthority != null) {
            context.setUserId(userAuthority.getUserId());
            context.setUserName(userAuthority.getUserName());
        }
        if (input != null) {
            context.setQuery(input.getQuery());
        }
        // start only marks the context running and attaches it. Nothing is persisted here; the
        // first write waits for a later call that finds a bound query id.
        context.markRunning();
        ctx.setMonitorContext(context);
        FineLoggerFactory.getLogger().info("MonitorLogCollector: start, queryId={}, sessionId={}", context.getQueryId(), context.getSessionId());
        return context;
    }

    public void success(AgentContext ctx) {
        MonitorContext context = getContext(ctx);
        if (context == null) {
            return;
        }
        context.markSuccess();
        persist(context);
        FineLoggerFactory.getLogger().info("MonitorLogCollector: success, queryId={}, latencyMs={}", context.getQueryId(), context.getLatencyMs());
    }

    public void error(AgentContext ctx, Throwable ex) {
        MonitorContext context = getContext(ctx);
        if (context == null) {
            return;
        }
        // The recorded error text is the whole stack trace, not just the exception message.
        String errorMessage = formatError(ex);
        context.markError(errorMessage);
        persist(context);
        FineLoggerFactory.getLogger().info("MonitorLogCollector: error, queryId={}, errorMessage={}", context.getQueryId(), context.getErrorMessage());
    }

    public void error(AgentContext ctx, String errorMessage) {
        MonitorContext context = getContext(ctx);
        if (context == null) {
            return;
        }
        context.markError(errorMessage);
        persist(context);
        FineLoggerFactory.getLogger().info("MonitorLogCollector: error, queryId={}, errorMessage={}", context.getQueryId(), context.getErrorMessage());
    }

    public void abort(AgentContext ctx) {
        MonitorContext context = getContext(ctx);
        if (context == null) {
            return;
        }
        context.markAborted();
        persist(context);
        FineLoggerFactory.getLogger().info("MonitorLogCollector: aborted, queryId={}, latencyMs={}", context.getQueryId(), context.getLatencyMs());
    }

    public void mergeDetail(AgentContext ctx, String queryId, String threadId, String runId,
                            String finalAnswer, Long inputTokens, Long outputTokens, Long totalTokens) {
        MonitorContext context = getContext(ctx);
        if (context == null) {
            return;
        }
        // The query id is bound before persisting because persist writes nothing until the context
        // reports a bound query id.
        context.bindQueryId(queryId);
        context.mergeThreadId(threadId);
        context.mergeRunId(runId);
        context.mergeFinalAnswer(finalAnswer);
        context.mergeTokenUsage(inputTokens, outputTokens, totalTokens);
        persist(context);
    }

    private MonitorContext getContext(AgentContext ctx) {
        return ctx == null ? null : ctx.getMonitorContext();
    }

    /**
     * A null exception gives the fixed text "Unknown error". Otherwise printStackTrace writes the
     * exception and its cause chain into the returned string.
     */
    private String formatError(Throwable ex) {
        if (ex == null) {
            return "Unknown error";
        }
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private void persist(MonitorContext context) {
        if (context == null || !context.hasBoundQueryId()) {
            return;
        }
        // A null or empty monitor log id sends the context to save. Any other value sends it to
        // update.
        if (context.getMonitorLogId() == null || context.getMonitorLogId().isEmpty()) {
            recorder.save(context);
            return;
        }
        recorder.update(context);
    }
}
