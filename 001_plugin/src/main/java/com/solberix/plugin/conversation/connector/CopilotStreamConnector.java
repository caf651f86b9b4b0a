package com.solberix.plugin.conversation.connector;

import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Streaming counterpart: the methods return nothing, and output, errors and completion all arrive
 * on the passed SseEmitter rather than as a return value or exception.
 */
public interface CopilotStreamConnector {
    /**
     * 获取结果解读建议分析
     *
     * @param llmConfigBean    模型配置
     * @param subjectSchema    主题模型
     * @param querySentence    查询语句
     * @param subjectId        主题ID
     * @param modelId          模型ID
     * @param chartDataBean    图表数据
     * @param sseEmitter       sseEmitter
     */
    void getResultAnalysis(CopilotLLMConfigBean llmConfigBean, SubjectSchemaBean subjectSchema, QuerySentence querySentence,
                           String subjectId, @Nullable String modelId,
                           List<ChartDataBean> chartDataBean, SseEmitter sseEmitter, Locale locale);

    /**
     * 根据归因结果进行报告段落生成
     *
     * @param llmConfigBean                llmConfigBean 模型配置
     * @param attributionDecompositionNode 归因树
     * @param sortedTables                 维度归因排序结果
     * @param dimensionSortedTables        交叉维度归因排序结果
     * @param sseEmitter                   sseEmitter
     * @param subjectSchemaBean            主题表结构信息
     * @param query                        问题
     * @param modelId                      model Id ,多表归因需要
     * @param language                     language
     */
    void getAttributionResultAnalysis(CopilotLLMConfigBean llmConfigBean,
                                      AttributionDecompositionNodeDTO attributionDecompositionNode,
                                      AttributionSortedTablesDTO sortedTables,
                                      AttributionSortedTablesDTO dimensionSortedTables,
                                      SseEmitter sseEmitter,
                                      SubjectSchemaBean subjectSchemaBean,
                                      String query, String modelId, Locale language);
}
