/*
 * Builds numbered step labels and sends step lifecycle events over an SSE emitter for dashboard
 * search. The step counter lives in the SkillContext shared store, so numbering continues across
 * calls that share one context. sendStepStart creates a random step id that must be passed back to
 * the processing and end calls so their events attach to the same step. Each send method does
 * nothing when the emitter or a required argument is null.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.plugin.dora.agent.core.message.AgentMessageStatus;
import com.solberix.plugin.dora.agent.core.message.FineAgentSseEmitter;
import com.solberix.plugin.dora.agent.core.session.SkillContext;

import java.util.UUID;

/**
 * Helper for dashboard-search step events (Step1, Step2, ...).
 */
public class DashboardSearchStepHelper {
    /**
     * Key under which the last issued step number is kept in the context's shared store.
     */
    private static final String STEP_INDEX_SHARED_KEY = "dashboard_search_step_index";

    private DashboardSearchStepHelper() {
    }

    /**
     * Generate next step name like Step1, Step2.
     */
    public static String nextStepName(SkillContext context, String title) {
        int stepIndex = nextStepIndex(context);
        return "Step" + stepIndex + "：" + title;
    }

    /**
     * Reads the stored number, adds one and writes it back, so a stored 2 produces "Step3". A null
     * context always gives 1 and stores nothing, so every call without a context yields Step1.
     */
    private static int nextStepIndex(SkillContext context) {
        if (context == null) {
            return 1;
        }
        Integer current = (Integer) context.getShared(STEP_INDEX_SHARED_KEY);
        int next = current == null ? 1 : current + 1;
        context.putShared(STEP_INDEX_SHARED_KEY, next);
        return next;
    }

    /**
     * With a null emitter nothing is sent and null is returned; passing that null on makes the
     * later processing and end calls no-ops.
     */
    public static String sendStepStart(FineAgentSseEmitter sse, String skillId, String name, String content) {
        if (sse == null) {
            return null;
        }
        String stepId = UUID.randomUUID().toString();
        sse.sendStep(AgentMessageStatus.START, stepId, skillId, name, content);
        return stepId;
    }

    public static void sendStepProcessing(FineAgentSseEmitter sse, String skillId, String stepId,
                                          String name, String content) {
        // Null or empty content is dropped rather than sent as a blank update.
        if (sse == null || stepId == null || content == null || content.isEmpty()) {
            return;
        }
        sse.sendStep(AgentMessageStatus.PROCESSING, stepId, skillId, name, content);
    }

    public static void sendStepEnd(FineAgentSseEmitter sse, String skillId, String stepId,
                                   String name, boolean ok, String content) {
        if (sse == null || stepId == null) {
            return;
        }
        // ok selects SUCCESS or FAIL; content is not checked here, unlike in processing updates.
        sse.sendStep(ok ? AgentMessageStatus.SUCCESS : AgentMessageStatus.FAIL,
                stepId, skillId, name, content);
    }
}
