package com.solberix.plugin.conversation.connector;

import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.connector.bean.StreamResponse;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Every method returns void. Output goes out through an SseEmitter with a StreamReportBuffer, or
 * through callbacks.
 */
public interface CopilotStreamConnector {
    /**
     *  流式输出结果分析
     */
    void getResultAnalysis(CopilotLLMConfigBean copilotLLMConfigBean, SubjectSchemaBean subjectSchema, QuerySentence querySentence, String subjectId, @Nullable String finalModelId, List<ChartDataBean> chartDataBeanList, SseEmitter emitter, Map<String, Boolean> fuzzMatchMap, Locale language, StreamReportBuffer buffer);

    /**
     *  流式输出归因结果分析
     */
    void getAttributionResultAnalysis(CopilotLLMConfigBean copilotLLMConfigBean, AttributionDecompositionNodeDTO attributionDecompositionNodeDTO, AttributionSortedTablesDTO dimensionTables, AttributionSortedTablesDTO crossDimensionTables, SseEmitter emitter, SubjectSchemaBean subjectSchema, String query, String modelId, Map<String, Boolean> fuzzMatchMap, Locale language, StreamReportBuffer buffer);

    /**
     * reportAgent get analysis result
     *
     * @param curSentence      query句子
     * @param results  最后一个图表数据列表
     * @param intentions 现查询意图
     * @param llmConfigBean CLLM配置
     * @param knowledgeBeans 选中混合推理配置
     * @param language             区域设置
     * @param processResponse    流式响应处理
     * @param processError       异常处理
     */
    void getResultConclusion(QuerySentence curSentence,
                             List<ChartDataBean> results,
                             List<Intention> intentions,
                             CopilotLLMConfigBean llmConfigBean,
                             Locale language,
                             List<KnowledgeBean> knowledgeBeans, Consumer<StreamResponse> processResponse, Consumer<Exception> processError);

    /**
     * get Code with llm
     *
     * @param curSentence      query句子
     * @param results  最后一个图表数据列表
     * @param intentions 现查询意图
     * @param llmConfigBean CLLM配置
     * @param knowledgeBeans 选中混合推理配置
     * @param language             区域设置
     * @param processResponse    流式响应处理
     * @param processError       异常处理
     */
    void getGenerateCode(QuerySentence curSentence,
                         List<ChartDataBean> results,
                         List<Intention> intentions,
                         CopilotLLMConfigBean llmConfigBean,
                         Locale language,
                         List<KnowledgeBean> knowledgeBeans, Consumer<StreamResponse> processResponse, Consumer<Exception> processError);

    /**
     * Same inputs as the first getAttributionResultAnalysis. It adds two callbacks:
     * processLine takes each chunk with the buffer, and processErrorMessage maps an
     * exception to a string.
     */
    void getAttributionResultAnalysis(CopilotLLMConfigBean copilotLLMConfigBean, AttributionDecompositionNodeDTO attributionDecompositionNodeDTO, AttributionSortedTablesDTO attributionSortedTablesDTO, AttributionSortedTablesDTO crossDimensionTables, SseEmitter emitter, SubjectSchemaBean subjectSchema, String query, String modelId, Map<String, Boolean> fuzzMatchMap, Locale language, StreamReportBuffer buffer, BiFunction<String, StreamReportBuffer, Object> processLine, Function<Exception, String> processErrorMessage);
}
