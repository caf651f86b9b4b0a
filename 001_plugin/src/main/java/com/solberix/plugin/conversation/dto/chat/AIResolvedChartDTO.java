/*
 * Holds one resolved chart of an AI reply: subject and model ids, rewritten question, chart type,
 * status, optional description, analysis and conclusion, query data, widget and prediction flags.
 * The intention is kept twice, as a JSON object and as the original object. The full constructor
 * routes it through setIntention so that both copies match.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.type.ChartType;
import com.fr.log.FineLoggerFactory;
import com.fr.third.fasterxml.jackson.annotation.JsonIgnore;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@NoArgsConstructor
public class AIResolvedChartDTO {

    private static final ObjectMapper BI_MAPPER = new ObjectMapper();

    private String subjectId;
    private QuerySentence transferredQuestion;
    private String modelId;

    /**
     * JSON copy of the intention, made by serializing it with ModelUtils.mapper and parsing the
     * text back.
     */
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
    private BIResult data;
    private JSONObject schema;

    /**
     * The original intention beside its JSON copy, marked JsonIgnore so the annotated serializer
     * skips it.
     */
    @JsonIgnore
    private Intention originIntention;

    private WidgetBean widgetBean;

    // 是否可预测
    private boolean predictable;

    // 是否已经进行预测
    private boolean predicted;

    private String chartId;

    public AIResolvedChartDTO(QuerySentence transferredQuestion, String subjectId, String modelId, @Nullable Intention intention,
                              ChartType chartType, IntentionStatus status, @Nullable QuerySentence chartDescription,
                              @Nullable String resultAnalysis, @Nullable QuerySentence conclusionContent, BIResult data, WidgetBean widgetBean, boolean predictable, boolean predicted, String chartId) {
        this.transferredQuestion = transferredQuestion;
        this.subjectId = subjectId;
        this.modelId = modelId;
        this.chartType = chartType;
        this.status = status;
        this.chartDescription = chartDescription;
        this.resultAnalysis = resultAnalysis;
        this.conclusionContent = conclusionContent;
        this.widgetBean = widgetBean;
        // Goes through setIntention rather than a plain assignment, so a serialization failure
        // ends construction with a RuntimeException.
        setIntention(intention);
        this.data = data;
        this.predictable = predictable;
        this.predicted = predicted;
        this.chartId = chartId;
    }

    /**
     * Serializes to a JSON string, then parses it into a fastjson2 object; neither field changes
     * if serialization fails.
     */
    public void setIntention(Intention intention) {
        try {
            this.intention = JSONObject.parseObject(ModelUtils.mapper.writeValueAsString(intention));
            this.originIntention = intention;
        } catch (JsonProcessingException e) {
            FineLoggerFactory.getLogger().error("[AIResolvedChartDTO] setIntention error", e);
            throw new RuntimeException(e);
        }
    }
}
