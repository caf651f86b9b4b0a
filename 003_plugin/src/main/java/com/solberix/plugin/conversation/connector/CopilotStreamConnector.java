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
    void getResultAnalysis(CopilotLLMConfigBean copilotLLMConfigBean, SubjectSchemaBean subjectSchema, QuerySentence querySentence, String sessionId, @Nullable String finalModelId, List<ChartDataBean> lastChartDataList, SseEmitter emitter, Map<String, Boolean> featureConfigRequestHeader, Locale locale, StreamReportBuffer buffer);

    /**
     *  流式输出归因结果分析
     */
    void getAttributionResultAnalysis(CopilotLLMConfigBean copilotLLMConfigBean, AttributionDecompositionNodeDTO treeDataDTO, AttributionSortedTablesDTO rawData, AttributionSortedTablesDTO comparedData, SseEmitter emitter, SubjectSchemaBean subjectSchema, String sessionId, String sentenceStr, Map<String, Boolean> featureConfigRequestHeader, Locale defaultLocale, StreamReportBuffer buffer);

    /**
     * reportAgent get analysis result
     *
     * @param querySentence      query句子
     * @param lastChartDataList  最后一个图表数据列表
     * @param currentQueryIntent 现查询意图
     * @param cLLMConfig CLLM配置
     * @param selectKnowledges 选中混合推理配置
     * @param locale             区域设置
     * @param handleSseStream    流式响应处理
     * @param processError       异常处理
     */
    void getResultConclusion(QuerySentence querySentence,
                             List<ChartDataBean> lastChartDataList,
                             List<Intention> currentQueryIntent,
                             CopilotLLMConfigBean cLLMConfig,
                             Locale locale,
                             List<KnowledgeBean> selectKnowledges, Consumer<StreamResponse> handleSseStream, Consumer<Exception> processError);

    /**
     * get Code with llm
     *
     * @param querySentence      query句子
     * @param lastChartDataList  最后一个图表数据列表
     * @param currentQueryIntent 现查询意图
     * @param cLLMConfig CLLM配置
     * @param selectKnowledges 选中混合推理配置
     * @param locale             区域设置
     * @param handleSseStream    流式响应处理
     * @param processError       异常处理
     */
    void getGenerateCode(QuerySentence querySentence,
                         List<ChartDataBean> lastChartDataList,
                         List<Intention> currentQueryIntent,
                         CopilotLLMConfigBean cLLMConfig,
                         Locale locale,
                         List<KnowledgeBean> selectKnowledges, Consumer<StreamResponse> handleSseStream, Consumer<Exception> processError);

    /**
     * Same inputs as the first getAttributionResultAnalysis. It adds two callbacks:
     * handleSseStream takes each chunk with the buffer, and processErrorMessage maps an
     * exception to a string.
     */
    void getAttributionResultAnalysis(CopilotLLMConfigBean copilotLLMConfigBean, AttributionDecompositionNodeDTO treeDataDTO, AttributionSortedTablesDTO rawData, AttributionSortedTablesDTO comparedData, SseEmitter emitter, SubjectSchemaBean subjectSchema, String sessionId, String sentenceStr, Map<String, Boolean> featureConfigRequestHeader, Locale defaultLocale, StreamReportBuffer buffer, BiFunction<String, StreamReportBuffer, Object> handleSseStream, Function<Exception, String> processErrorMessage);
}
