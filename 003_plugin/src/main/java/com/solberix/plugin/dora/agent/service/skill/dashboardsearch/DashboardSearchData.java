/*
 * Carries the state of one dashboard search through its stages: the user's query, the intent and
 * metadata parsed from it, the rerank output, and the dashboards built from that output. Lombok
 * generates the accessors and a builder.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalResultDTO;
import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * Built through the builder, widgetSelection starts as LlmWidgetSelection.none() rather than null
 * unless the builder sets it; the other fields stay null until a stage fills them.
 */
@Data
@Builder
public class DashboardSearchData {
    /**
     * 用户输入的原始查询语句
     */
    private String query;
    /**
     * 查询意图理解结果
     */
    private QueryIntention queryIntention;
    /**
     * 元数据解析结果
     */
    private QueryMetaResult metaResult;
    /**
     * 重排序结果，包含推荐结果和相似结果
     */
    private RerankResult rerankResult;

    /**
     * 最优推荐结果，即搜索出来的第一个仪表盘BI对象
     */
    private RetrievalResultDTO primaryResult;

    /**
     * 候选结果列表，包含多个仪表盘结果
     */
    private List<RetrievalResultDTO> candidates;


    /**
     * LLM 选中的控件信息
     */
    @Builder.Default
    private LlmWidgetSelection widgetSelection = LlmWidgetSelection.none();
}
