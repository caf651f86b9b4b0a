/*
 * Holds one chart of a conversation round in a form ready for session history. The constructor
 * copies the resolved chart's values field by field, and the intention is turned into a JSON
 * object by writing it with the shared Jackson mapper and parsing that text with fastjson2. The
 * constructor never sets data, isDerived or quotedInfo, so they stay null, false and null until
 * the generated setters or the all-args constructor give them values.
 */
package com.solberix.plugin.conversation.dto.history;

import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.MetricUnitBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.outlier.OutlierCheckResult;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.type.ChartType;
import com.fr.log.FineLoggerFactory;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Lombok adds getters, setters, equals, hashCode, toString, an empty constructor and an all-args
 * constructor in field order, alongside the constructor below.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SessionHistoryRoundChartDTO {

    private String subjectId;

    private String modelId;

    private String chartId;

    private IntentionStatus status;

    private QuerySentence parsedQuery;

    private QuerySentence transferredQuestion;

    private WidgetBean widgetBean;

    private JSONObject intention;

    private ChartType chartType;

    private QuerySentence chartDescription;

    private QuerySentence conclusionContent;

    private boolean predictable;

    private boolean predicted;

    private OutlierCheckResult outlierCheckResult;

    private JSONObject data;

    private List<MetricUnitBean> metricUnitList;

    private boolean isDerived = false;

    private QuotedInfoDTO quotedInfo;

    public SessionHistoryRoundChartDTO(ConversationResolvedChart resolvedChart) {
        subjectId = resolvedChart.getSubjectId();
        modelId = resolvedChart.getModelId();
        chartId = resolvedChart.getChartId();
        status = resolvedChart.getIntentionStatus();
        parsedQuery = resolvedChart.getQuery();
        transferredQuestion = resolvedChart.getTransferredQuestion();
        widgetBean = resolvedChart.getWidgetBean();
        // Unlike the other fields, this one is converted rather than copied, so a serialization
        // failure here makes the whole constructor throw.
        intention = convertIntention(resolvedChart.getIntention());
        chartType = resolvedChart.getChartType();
        chartDescription = resolvedChart.getChartDescription();
        conclusionContent = resolvedChart.getConclusionContent();
        predictable = resolvedChart.isPredictable();
        predicted = resolvedChart.isPredicted();
        outlierCheckResult = resolvedChart.getOutlierCheckResult();
        metricUnitList = resolvedChart.getMetricUnitList();
    }

    /**
     * Uses two JSON libraries in turn: Jackson turns the intention into text, then fastjson2
     * parses that text. A JsonProcessingException is logged and rethrown as a RuntimeException, so
     * the caller gets an exception rather than a chart with an empty intention.
     */
    private JSONObject convertIntention(Intention intention) {
        try {
            return JSONObject.parseObject(ModelUtils.mapper.writeValueAsString(intention));
        } catch (JsonProcessingException e) {
            FineLoggerFactory.getLogger().error("[ConversationChartSnapshot] convertIntention error", e);
            throw new RuntimeException(e);
        }
    }

}
