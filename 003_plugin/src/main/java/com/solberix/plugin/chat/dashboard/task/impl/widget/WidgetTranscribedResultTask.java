/*
 * Streams the model's description of the prepared chart transcripts to the client. It requires the
 * list stored under "chartWidgetTranscripts" by WidgetTranscribedMetaInfoTask and fails with
 * UnexpectedQueryException when that key is missing. The list, the context's SSE emitter and the
 * Copilot model config go to ChatDashboardStreamConnector.
 */
package com.solberix.plugin.chat.dashboard.task.impl.widget;

import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardStreamConnector;
import com.solberix.plugin.chat.dashboard.connector.transcript.ChartWidgetTranscript;
import com.solberix.plugin.chat.dashboard.exception.UnexpectedQueryException;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.CopilotConfig;

import java.util.List;
import java.util.Optional;

/**
 * 描述：图表输出
 **/
public class WidgetTranscribedResultTask extends AbstractTask {

    @Override
    protected void realExecute(TaskContext context) throws Exception {
        Optional<List<ChartWidgetTranscript>> chartWidgetTranscripts = context.getContextValue("chartWidgetTranscripts");
        if (!chartWidgetTranscripts.isPresent()) {
            throw new UnexpectedQueryException("No chart widget transcript found");
        }
        List<ChartWidgetTranscript> chartWidgetTranscriptList = chartWidgetTranscripts.get();
        ChatDashboardStreamConnector dashboardStreamConnector = ConversationContext.getBean(ChatDashboardStreamConnector.class);
        // Each streamed line goes to processResponse and each failure to processError, both tagged
        // with this query's id.
        dashboardStreamConnector.generateWidgetTranscribed(chartWidgetTranscriptList, context.getSseEmitter(), CopilotConfig.getInstance().getCopilotLLMConfigBean(), line -> processResponse(line, context.getQueryId()), exception -> processError(exception, context.getQueryId()));
    }

    @Override
    public String getType() {
        return "WidgetTranscribedResult";
    }
}
