/*
 * Holds one resolved chart of a benchmark answer as a Lombok @Data bean, so every field gets a
 * getter, a setter, equals, hashCode and toString. The static factory builds it from a chat-side
 * resolved chart by passing each shared field through the matching getter and setter. The parsed
 * headers and rows exist only on this class and are never filled by that conversion.
 */
package com.solberix.plugin.conversation.dto.benchmark.v2;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.MetricUnitBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.outlier.OutlierCheckResult;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.dto.chat.TableUpdateInfoDTO;
import com.solberix.plugin.conversation.type.ChartType;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 基准请求下的图表
 */
@Data
public class AIBenchmarkResolvedChartDTO {
    private String subjectId;
    private QuerySentence transferredQuestion;
    private String modelId;
    private Object intention;
    private ChartType chartType;
    private IntentionStatus status;
    private QuerySentence chartDescription;
    private String resultAnalysis;
    private QuerySentence conclusionContent;
    private Object data;
    private WidgetBean widgetBean;
    private boolean predictable;
    private boolean predicted;

    private String chartId;
    private OutlierCheckResult outlierCheckResult;
    private List<TableUpdateInfoDTO> tableUpdateInfos;

    private QuerySentence parsedQuery;
    private List<MetricUnitBean> metricUnitList;
    private QuotedInfoDTO quotedInfo;
    /**
     * Starts as an empty list rather than null; the factory below never sets it, so a converted
     * chart keeps it empty until a caller fills it.
     */
    private List<String> parsedHeaders = new ArrayList<>();
    /**
     * Each inner list is one row of values; like the headers, this starts empty and is left
     * untouched by the conversion.
     */
    private List<List<Object>> parsedRows = new ArrayList<>();
    /**
     * Returns null for null input; otherwise each of the nineteen shared fields receives whatever
     * the source getter returns, and no list or nested object is duplicated here.
     */
    public static AIBenchmarkResolvedChartDTO fromAIResolvedChartDTO(AIResolvedChartDTO source) {
        if (source == null) {
            return null;
        }

        AIBenchmarkResolvedChartDTO result = new AIBenchmarkResolvedChartDTO();
        result.setSubjectId(source.getSubjectId());
        result.setTransferredQuestion(source.getTransferredQuestion());
        result.setModelId(source.getModelId());
        result.setIntention(source.getIntention());
        result.setChartType(source.getChartType());
        result.setStatus(source.getStatus());
        result.setChartDescription(source.getChartDescription());
        result.setResultAnalysis(source.getResultAnalysis());
        result.setConclusionContent(source.getConclusionContent());
        result.setData(source.getData());
        result.setWidgetBean(source.getWidgetBean());
        // The two boolean flags use is-style accessors, which Lombok generates for primitive
        // boolean fields, instead of get-style ones.
        result.setPredictable(source.isPredictable());
        result.setPredicted(source.isPredicted());
        result.setChartId(source.getChartId());
        result.setOutlierCheckResult(source.getOutlierCheckResult());
        result.setTableUpdateInfos(source.getTableUpdateInfos());
        result.setParsedQuery(source.getParsedQuery());
        result.setMetricUnitList(source.getMetricUnitList());
        result.setQuotedInfo(source.getQuotedInfo());

        return result;
    }


}
