package com.solberix.plugin.conversation.dto.chat;

import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

/**
 * AI回复消息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AIChatResultDTO {

    // AI回复消息唯一标识
    private String queryId;

    // 用户输入分析
    private String queryAnalysis;

    // AI回复（查询到的结果，图表+解析+结论）
    private List<AIResolvedChartDTO> resolvedCharts;

    // 结论
    @Nullable
    private ConclusionDTO conclusion;

    // 推荐问题
    private List<QuerySentence> recommendQuestions;

    // 推荐的卡片问题列表
    @Nullable
    private List<RecommendCardDTO> recommendCardQuestions;

    // 待选项，多指标/多子主题
    private List<SubjectOptionDTO> subjectOptions = new ArrayList<>();

    // 归因分析结果
    private AttributionResult attributionResult;

    // 是否为主题消歧消息
    private boolean matchSubjectDisambiguation;

    // 用户输入内容
    private List<QuerySentence> queryList;
}
