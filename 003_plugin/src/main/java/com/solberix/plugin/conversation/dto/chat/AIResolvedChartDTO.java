/*
 * Carries one answered chart of a conversation: the question, model, intention, chart type,
 * status, texts, query result and chart extras. The intention and the BI query result are each
 * kept twice: as the original object and as a fastjson2 JSONObject. That JSON copy is built by
 * writing the object with a Jackson mapper and parsing the text back. The custom constructor and
 * fromConversationResolvedChart set both through setIntention, and the constructor also through
 * setBIResult, so the two forms stay in step. A failed write is logged and rethrown unchecked.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.MetricUnitBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.outlier.OutlierCheckResult;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.type.ChartType;
import com.fr.log.FineLoggerFactory;
import com.fr.third.fasterxml.jackson.annotation.JsonIgnore;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AIResolvedChartDTO {

    /**
     * Shaded Jackson mapper used only for BIResult; the intention is written with
     * ModelUtils.mapper from the unshaded Jackson, which is why the two setters catch different
     * JsonProcessingException types.
     */
    private static final ObjectMapper BI_MAPPER = new ObjectMapper();
    // 会话信息
    private String subjectId;
    private QuerySentence transferredQuestion;
    private String modelId;
    @Nullable
    private JSONObject intention;
    private ChartType chartType;
    private IntentionStatus status;
    @Nullable
    private QuerySentence chartDescription;
    @Nullable
    private String resultAnalysis;
    @Nullable
    private QuerySentence conclusionContent;
    @JsonIgnore
    private BIResult originData;
    @Nullable
    private JSONObject data;
    private JSONObject schema;
    @JsonIgnore
    private Intention originIntention;
    private List<String> sqlList;
    private Boolean isDirectDatasource;
    private WidgetBean widgetBean;
    private boolean predictable;
    private boolean predicted;
    private String chartId;
    @Nullable
    private OutlierCheckResult outlierCheckResult;

    private List<TableUpdateInfoDTO> tableUpdateInfos;

    private QuerySentence parsedQuery;

    private List<MetricUnitBean> metricUnitList;

    private QuotedInfoDTO quotedInfo;

    /**
     * Takes the intention and query result as objects rather than JSON and derives their JSON
     * copies; schema, sqlList, isDirectDatasource, parsedQuery and metricUnitList are not set here
     * and stay null.
     */
    public AIResolvedChartDTO(QuerySentence transferredQuestion, String subjectId, String modelId, @Nullable Intention intention, ChartType chartType, IntentionStatus status, @Nullable QuerySentence chartDescription, @Nullable String resultAnalysis, @Nullable QuerySentence conclusionContent, BIResult data, WidgetBean widgetBean, boolean predictable, boolean predicted, String chartId, @Nullable OutlierCheckResult outlierCheckResult, List<TableUpdateInfoDTO> tableUpdateInfos, QuotedInfoDTO quotedInfo) {
        this.transferredQuestion = transferredQuestion;
        this.subjectId = subjectId;
        this.modelId = modelId;
        this.chartType = chartType;
        this.status = status;
        this.chartDescription = chartDescription;
        this.resultAnalysis = resultAnalysis;
        this.conclusionContent = conclusionContent;
        this.widgetBean = widgetBean;

        setIntention(intention);
        setBIResult(data);

        this.predictable = predictable;
        this.predicted = predicted;
        this.chartId = chartId;
        this.outlierCheckResult = outlierCheckResult;
        this.tableUpdateInfos = tableUpdateInfos;
        this.quotedInfo = quotedInfo;
    }

    public void setIntention(Intention intention) {
        try {
            this.intention = JSONObject.parseObject(ModelUtils.mapper.writeValueAsString(intention));
            this.originIntention = intention;
        } catch (JsonProcessingException e) {
            FineLoggerFactory.getLogger().error("[AIResolvedChartDTO] setIntention error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Use this rather than the generated setData or setOriginData, which each change one form
     * without the other.
     */
    public void setBIResult(BIResult data) {
        try {
            this.originData = data;
            this.data = JSONObject.parseObject(BI_MAPPER.writeValueAsString(data));
            renameJSONProperty(this.data);
        } catch (com.fr.third.fasterxml.jackson.core.JsonProcessingException e) {
            FineLoggerFactory.getLogger().error("[AIResolvedChartDTO] setData error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Moves a nested mapConfig object to the key map, e.g. {"type":1,"mapConfig":{...}} becomes
     * {"type":1,"map":{...}}. A null result, or one without mapConfig, is left as it is.
     */
    private void renameJSONProperty(JSONObject result) {

        if (result == null) {
            return;
        }
        JSONObject mapConfig = result.getJSONObject("mapConfig");
        if (mapConfig != null) {
            result.remove("mapConfig");
            result.put("map", mapConfig);
        }
    }

    /**
     * Rebuilds the DTO from a stored history chart. resultAnalysis, data, originData, schema,
     * sqlList, isDirectDatasource, tableUpdateInfos and metricUnitList are not copied and stay
     * null.
     */
    public static AIResolvedChartDTO fromConversationResolvedChart(ConversationResolvedChart resolvedChart) {
        AIResolvedChartDTO resolvedChartDTO = new AIResolvedChartDTO();
        resolvedChartDTO.setTransferredQuestion(resolvedChart.getTransferredQuestion());
        resolvedChartDTO.setSubjectId(resolvedChart.getSubjectId());
        resolvedChartDTO.setModelId(resolvedChart.getModelId());
        // Goes through setIntention, so the stored Intention also gets its JSON copy.
        resolvedChartDTO.setIntention(resolvedChart.getIntention());
        resolvedChartDTO.setChartType(resolvedChart.getChartType());
        resolvedChartDTO.setStatus(resolvedChart.getIntentionStatus());
        resolvedChartDTO.setChartDescription(resolvedChart.getChartDescription());
        resolvedChartDTO.setConclusionContent(resolvedChart.getConclusionContent());
        resolvedChartDTO.setWidgetBean(resolvedChart.getWidgetBean());
        resolvedChartDTO.setPredictable(resolvedChart.isPredictable());
        resolvedChartDTO.setPredicted(resolvedChart.isPredicted());
        resolvedChartDTO.setChartId(resolvedChart.getChartId());
        resolvedChartDTO.setOutlierCheckResult(resolvedChart.getOutlierCheckResult());
        resolvedChartDTO.setQuotedInfo(QuotedInfoDTO.fromQuotedInfoBean(resolvedChart.getQuotedInfo()));
        // The stored query becomes parsedQuery; transferredQuestion is copied separately above.
        resolvedChartDTO.setParsedQuery(resolvedChart.getQuery());
        return resolvedChartDTO;
    }
}
