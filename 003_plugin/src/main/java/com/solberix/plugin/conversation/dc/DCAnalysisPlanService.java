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
     * @param question
     * @param statusIntention
     * @param triggersBeans
     * @param recommendCards
     */
    void recommendAnalysisPlanCards(QuerySentence question, AIIntentionBean statusIntention, List<AnalysisPlanTriggersBean> triggersBeans, List<RecommendCardDTO> recommendCards);

    /**
     * 单个指标分析方案
     *
     * @param queryId
     * @param question
     * @param userAuthority
     * @param noneInAnalysisPlans
     * @param analysisPlanOptionalList
     * @param triggersBeans
     * @param aiResolvedDTO
     * @param conversationSession
     * @return
     */
    AIChatResultDTO analysisPlan(String queryId, QuerySentence question, UserAuthority userAuthority, boolean noneInAnalysisPlans, List<Optional<ComparedSentences>> analysisPlanOptionalList, List<AnalysisPlanTriggersBean> triggersBeans, AIChatResultDTO aiResolvedDTO, ConversationChatSession conversationSession);

    /**
     * 判断是否是分析方案的问题
     *
     * @param question
     * @param conversationSession
     * @param planConfigBeans
     * @return
     */
    Optional<ComparedSentences> findAnalysisPlanSentence(QuerySentence question, ConversationChatSession conversationSession, List<AnalysisPlanTriggersBean> planConfigBeans);

}
