/*
 * Holds the result of one chat round: the analysis text, charts, conclusion, recommendations,
 * subject options, attribution and session context. Two factories fill it: one for a rejected
 * query and one that rebuilds a past round from conversation history. Lombok generates accessors
 * and constructors.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AIChatResultDTO {
    private String queryId;
    private String queryAnalysis; // 一轮对话分析文本
    private List<AIResolvedChartDTO> resolvedCharts; // 一轮对话生成的图表列表
    /**
     * 大模型给出的结论
     */
    @Nullable
    private ConclusionDTO conclusion;
    /**
     * 推荐问句
     */
    private List<QuerySentence> recommendQuestions;
    @Nullable
    private List<RecommendCardDTO> recommendCardQuestions; // 针对卡片主题的推荐问句
    /**
     * Starts as an empty list only through the no-arg constructor; the all-args constructor and
     * setSubjectOptions can replace it with any value, including null.
     */
    private List<SubjectOptionDTO> subjectOptions = new ArrayList<>(); // 返回用户可选数据
    private AttributionResult attributionResult; // 归因结果
    private boolean matchSubjectDisambiguation;
    private ChatSessionInfoDTO sessionInfo;
    private QuotedInfoDTO quotedInfo;


    /**
     * A rejection is carried as a single chart whose status is INTENT_REJECTION, with
     * rejectMessage as the analysis text. Every other field keeps its default, so conclusion and
     * recommendations are null and subjectOptions is empty.
     */
    public static AIChatResultDTO buildRefuseAiChatResultDTO(String queryId, @Nullable String rejectMessage){
        AIChatResultDTO refuseIntention = new AIChatResultDTO();
        refuseIntention.setQueryId(queryId);
        refuseIntention.setQueryAnalysis(rejectMessage);
        AIResolvedChartDTO aiResolvedChartDTO=new AIResolvedChartDTO();
        aiResolvedChartDTO.setStatus(IntentionStatus.INTENT_REJECTION);
        refuseIntention.setResolvedCharts(Collections.singletonList(aiResolvedChartDTO));
        return refuseIntention;
    }

    public static AIChatResultDTO fromConversationHistoryRound(ConversationHistoryRound historyRound){
        AIChatResultDTO resultDTO = new AIChatResultDTO();
        resultDTO.setQueryId(historyRound.getQueryId());
        resultDTO.setQueryAnalysis(historyRound.getQueryAnalysis());
        resultDTO.setConclusion(historyRound.getConclusion());
        // Replaces the empty default with whatever the history round holds.
        resultDTO.setSubjectOptions(historyRound.getSubjectOptions());
        resultDTO.setAttributionResult(historyRound.getAttributionResult());
        resultDTO.setSessionInfo(new ChatSessionInfoDTO(historyRound.getTagId(),historyRound.getSubjectId()));
        // The history's quoted info is converted to its DTO form through QuotedInfoDTO's factory.
        resultDTO.setQuotedInfo(QuotedInfoDTO.fromQuotedInfoBean(historyRound.getQuotedInfo()));
        // When the history has no charts, either null or empty, resolvedCharts stays null rather
        // than becoming an empty list. recommendQuestions and recommendCardQuestions are never
        // restored from history, so they are always null here.
        if (CollectionUtils.isNotEmpty(historyRound.getResolvedCharts())){
            List<AIResolvedChartDTO> resolvedChartDTOS = historyRound.getResolvedCharts().stream()
                    .map(AIResolvedChartDTO::fromConversationResolvedChart).collect(Collectors.toList());
            resultDTO.setResolvedCharts(resolvedChartDTOS);
        }
        return resultDTO;
    }
}
