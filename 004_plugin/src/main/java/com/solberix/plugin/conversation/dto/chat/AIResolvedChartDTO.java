/*
 * Carries one chart resolved from an AI reply: the rewritten question, model id, chart type,
 * status, descriptive texts, result data, widget, attribution rows and prediction flags. The
 * intention is held twice, once as a JSONObject that goes out in the reply and once as the
 * original Intention object. setIntention fills both together, and the full constructor goes
 * through it. Using setIntention rather than the generated setter for originIntention keeps the
 * two forms in step.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.dto.AttributionTableRowDataDTO;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.type.ChartType;
import com.fr.log.FineLoggerFactory;
import com.fr.third.fasterxml.jackson.annotation.JsonIgnore;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@NoArgsConstructor
@Data
public class AIResolvedChartDTO {

    private static final ObjectMapper BI_MAPPER = new ObjectMapper();

    /**
     * 重组后的提问
     */
    private QuerySentence transferredQuestion;

    private String modelId;

    @Nullable
    // 返回时使用的是JSONObject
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
     * The JsonIgnore comes from the bundled Jackson package, so mappers from that package write
     * only the JSONObject form of the intention.
     */
    @JsonIgnore
    private Intention originIntention;

    private WidgetBean widgetBean;

    @Nullable
    private List<AttributionTableRowDataDTO> attributionData;

    private boolean predictable;

    private boolean predicted;

    /**
     * Leaves schema unset. The intention goes through setIntention so that both its JSON and
     * original forms are filled.
     */
    public AIResolvedChartDTO(QuerySentence transferredQuestion, String modelId, @Nullable Intention intention, ChartType chartType, IntentionStatus status, @Nullable QuerySentence chartDescription, @Nullable String resultAnalysis, @Nullable QuerySentence conclusionContent, BIResult data, @Nullable List<AttributionTableRowDataDTO> attributionData, WidgetBean widgetBean, boolean predictable, boolean predicted) {
        this.transferredQuestion = transferredQuestion;
        this.modelId = modelId;
        this.chartType = chartType;
        this.status = status;
        this.chartDescription = chartDescription;
        this.resultAnalysis = resultAnalysis;
        this.conclusionContent = conclusionContent;
        this.attributionData = attributionData;
        this.widgetBean=widgetBean;
        this.setIntention(intention);
        this.data = data;
        this.predictable = predictable;
        this.predicted = predicted;
    }


    /**
     * 序列化为JSONObject保存，同时保留原始意图
     */
    public void setIntention(Intention intention) {
        // Converts by round-tripping through a string: ModelUtils.mapper writes the intention,
        // then fastjson2 parses the result into a JSONObject. The stored copy therefore holds only
        // what that mapper serializes.
        try {
            String str = ModelUtils.mapper.writeValueAsString(intention);
            this.intention = JSONObject.parseObject(str);
            // Both fields are assigned only after serializing and parsing succeed, so a failure
            // leaves them unchanged.
            this.originIntention = intention;
        } catch (JsonProcessingException e) {
            FineLoggerFactory.getLogger().error("[AIResolvedChartDTO] setIntention error", e);
            // Rethrown unchecked, so the constructor fails as well instead of building a chart
            // without an intention.
            throw new RuntimeException(e);
        }
    }
}
