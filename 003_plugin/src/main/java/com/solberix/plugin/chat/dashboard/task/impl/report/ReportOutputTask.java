/*
 * Second step of the dashboard report flow: once the outline has been confirmed, it streams the
 * full report built from that outline, the transcript stored by ReportOutlineGenerationTask and
 * the original user input. All three context values are required. If any is absent, the task stops
 * with a RuntimeException before the report stream starts.
 */
package com.solberix.plugin.chat.dashboard.task.impl.report;

import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.bean.ReportUserInputBean;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardStreamConnector;
import com.solberix.plugin.chat.dashboard.connector.transcript.DashboardTranscript;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.CopilotConfig;

import java.util.Optional;

public class ReportOutputTask extends AbstractTask {

    @Override
    public String getType() {
        return "ReportOutput";
    }

    @Override
    public void realExecute(TaskContext context) throws Exception {
        thinking(context, getLocalTextByDefault("Fine-Plugin-ChatBI_ReportOutput_Thinking"));

        // Read as a String, the outline is whatever confirm stored under this key.
        Optional<String> reportOutline = context.getContextValue("reportOutline");
        if(!reportOutline.isPresent()) {
            throw new RuntimeException("reportOutline is not present");
        }

        String outline = reportOutline.get();

        ChatDashboardStreamConnector dashboardStreamConnector = ConversationContext.getBean(ChatDashboardStreamConnector.class);
        DashboardTranscript dashboardTranscript = (DashboardTranscript) context
                .getContextValue("dashboardTranscript")
                .orElseThrow(() -> new RuntimeException("dashboardTranscript is not present"));
        ReportUserInputBean reportInput = (ReportUserInputBean) context.getContextValue("reportInput").orElseThrow(() -> new RuntimeException("reportInput is not present"));

        // Output goes over the task's SSE emitter, with lines and errors routed through the shared
        // handlers keyed by the query id.
        dashboardStreamConnector.generateDashboardReport(dashboardTranscript,
                context.getSseEmitter(),
                CopilotConfig.getInstance().getCopilotLLMConfigBean(),
                reportInput,
                outline,
                line -> processResponse(line, context.getQueryId()),
                exception -> processError(exception, context.getQueryId()));
    }
}
