/*
 * Lombok data holder for one AI chat reply: the query id and analysis text, the charts resolved
 * for it, an optional conclusion and follow-up questions offered either as plain sentences or as
 * cards.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

/**
 * ai service 返回的结果
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class AIChatResultDTO {
    /**
     * 当前queryId
     */
    private String queryId;

    private String queryAnalysis;

    private List<AIResolvedChartDTO> resolvedCharts;

    /**
     * 结论
     */
    @Nullable
    private ConclusionDTO conclusion;

    private List<QuerySentence> recommendQuestions;

    /**
     * Marked nullable, so readers must handle a missing card list.
     */
    @Nullable
    private List<RecommendCardDTO> recommendCardQuestions;
}
