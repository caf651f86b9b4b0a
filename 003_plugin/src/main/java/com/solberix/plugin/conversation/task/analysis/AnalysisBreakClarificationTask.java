/*
 * Emits a localized clarification message as thinking output, filling the template with the query
 * text of the analysis-break question taken from the task context; without those parameters it
 * fails with IllegalArgumentException.
 */
package com.solberix.plugin.conversation.task.analysis;

import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.conversation.service.query.params.AnalysisBreakQueryParams;

import java.util.Locale;
import java.util.Optional;

public class AnalysisBreakClarificationTask extends AbstractTask {
    @Override
    protected void realExecute(TaskContext context) throws Exception {
        Optional<AnalysisBreakQueryParams> analysisBreakQueryParams =
                context.getContextValue("analysisBreakQueryParams");
        if (analysisBreakQueryParams.isPresent()) {
            Locale userLocale = context.getLocale();
            // The question's query is passed as the template argument, so a null question here
            // fails before any text is emitted.
            String wholeText = getLocalText(userLocale, "Fine-Plugin-ChatBI_Analysis_Break_Clarification",
                    analysisBreakQueryParams.get().getQuestion().getQuery()
            );
            thinking(context, wholeText);
        } else {
            throw new IllegalArgumentException("AnalysisBreakQueryParams is required");
        }
    }

    @Override
    public String getType() {
        return "AnalysisBreakTaskClarification";
    }
}
