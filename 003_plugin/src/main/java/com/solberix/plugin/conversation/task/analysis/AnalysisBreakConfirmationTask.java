/*
 * Confirms an analysis-break request. It reads the analysis-break parameters from the task
 * context, emits a localized confirmation message as thinking output, then asks
 * AnalysisBreakQueryService to rank subjects for the question in the current session and locale.
 * When the ranking returns exactly one sentence, it emits an additional empty thinking message.
 * Missing parameters raise IllegalArgumentException before anything is emitted.
 */
package com.solberix.plugin.conversation.task.analysis;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.conversation.bean.RankSubjectResultBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.query.analysisbreak.AnalysisBreakQueryService;
import com.solberix.plugin.conversation.service.query.params.AnalysisBreakQueryParams;
import com.solberix.plugin.conversation.session.ConversationChatSession;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class AnalysisBreakConfirmationTask extends AbstractTask {
    private final AnalysisBreakQueryService analysisBreakQueryService =
            ConversationContext.getBean(AnalysisBreakQueryService.class);

    @Override
    protected void realExecute(TaskContext context) throws Exception {
        Optional<AnalysisBreakQueryParams> optionalAnalysisBreakQueryParams =
                context.getContextValue("analysisBreakQueryParams");
        if (optionalAnalysisBreakQueryParams.isPresent()) {
            AnalysisBreakQueryParams analysisBreakQueryParams = optionalAnalysisBreakQueryParams.get();
            // The session is cast to ConversationChatSession for rankSubject; a task context that
            // holds another session type fails here with ClassCastException.
            ConversationChatSession session = (ConversationChatSession) context.getSession();

            Locale userLocale = context.getLocale();

            // The confirmation text goes out before ranking starts, so it is already visible even
            // if rankSubject throws.
            thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_Analysis_Break_Confirmation"));
            RankSubjectResultBean rankSubjectResultBean =
                    analysisBreakQueryService.rankSubject(
                            analysisBreakQueryParams.getQuestion(),
                            session,
                            userLocale
                    );
            AIRankSubjectResult aiRankResult = rankSubjectResultBean.getAiRankResult();
            List<QuerySentence> rankedSentences = aiRankResult.getRankedSentences();
            // Only the count of ranked sentences is used here; zero or several sentences add no
            // further output.
            if (rankedSentences.size() == 1) {
                thinking(context, "");
            }

        } else {
            throw new IllegalArgumentException("AnalysisBreakQueryParams is required");
        }
    }

    @Override
    public String getType() {
        return "AnalysisBreakConfirmation";
    }
}
