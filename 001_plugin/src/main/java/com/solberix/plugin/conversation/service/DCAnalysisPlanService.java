/*
 * Declares analysis-plan handling over a QuerySentence and a list of AnalysisPlanTriggersBean. It
 * covers recommending cards, finding a ComparedSentences match and producing an AIChatResultDTO.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.common.ComparedSentences;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.session.ConversationSession;

import java.util.List;
import java.util.Optional;

public interface DCAnalysisPlanService {

    /**
     * Returns nothing; the RecommendCardDTO list passed in is the only output parameter visible in
     * the signature.
     */
    void recommendAnalysisPlanCards(QuerySentence querySentence, AIIntentionBean aiIntentionBean, List<AnalysisPlanTriggersBean> triggersBeans, List<RecommendCardDTO> cards);

    /**
     * Takes a list of Optional ComparedSentences, the type findAnalysisPlanSentence returns one at
     * a time, plus an existing result, and returns an AIChatResultDTO.
     */
    AIChatResultDTO analysisPlan(String queryId, QuerySentence querySentence, String chatSessionId, UserAuthority userAuthority, boolean noneInAnalysisPlans, List<Optional<ComparedSentences>> optionals, List<AnalysisPlanTriggersBean> triggersBeans, AIChatResultDTO result, ConversationSession session);

    Optional<ComparedSentences> findAnalysisPlanSentence(QuerySentence querySentence, String chatSessionId, ConversationSession session, List<AnalysisPlanTriggersBean> triggersBeans);
}
