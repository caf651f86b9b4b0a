package com.solberix.plugin.conversation.dc;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.common.ComparedSentences;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.session.ConversationChatSession;

import java.util.List;
import java.util.Optional;

/**
 * 多维度分析服务
 *
 */
public interface DCAnalysisPlanService {

    /**
     * 推荐分析方案卡片
     *
     * @param sentence
     * @param mainIntention
     * @param triggersBeans
     * @param recommendCards
     */
    void recommendAnalysisPlanCards(QuerySentence sentence, AIIntentionBean mainIntention, List<AnalysisPlanTriggersBean> triggersBeans, List<RecommendCardDTO> recommendCards);

    /**
     * 单个指标分析方案
     *
     * @param question
     * @param sentence
     * @param userAuthority
     * @param enableRelationalStrategy
     * @param confidences
     * @param triggersBeans
     * @param initiallyChatResult
     * @param chatSession
     * @return
     */
    AIChatResultDTO analysisPlan(String question, QuerySentence sentence, UserAuthority userAuthority, boolean enableRelationalStrategy, List<Optional<ComparedSentences>> confidences, List<AnalysisPlanTriggersBean> triggersBeans, AIChatResultDTO initiallyChatResult, ConversationChatSession chatSession);

    /**
     * 判断是否是分析方案的问题
     *
     * @param sentence
     * @param chatSession
     * @param triggersBeans
     * @return
     */
    Optional<ComparedSentences> findAnalysisPlanSentence(QuerySentence sentence, ConversationChatSession chatSession, List<AnalysisPlanTriggersBean> triggersBeans);

}
