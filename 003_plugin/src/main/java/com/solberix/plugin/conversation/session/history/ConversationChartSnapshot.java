/*
 * Records one resolved chart for conversation history as a Lombok data bean with getters, setters
 * and no-arg/all-args constructors. The converting constructor copies most fields from a
 * ConversationResolvedChart. It turns its Intention into a fastjson JSONObject by serializing it
 * with the shared Jackson mapper and reparsing the text. That constructor leaves widgetBean and
 * data null, and they must be filled through their setters. If the intention cannot be serialized,
 * construction fails with a RuntimeException instead of yielding a partial snapshot.
 */
package com.solberix.plugin.conversation.session.history;

import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.MetricUnitBean;
import com.solberix.plugin.conversation.bean.QuotedInfoBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.outlier.OutlierCheckResult;
import com.solberix.plugin.conversation.type.ChartType;
import com.fr.log.FineLoggerFactory;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * @describe 历史图表快照
 **/
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConversationChartSnapshot {
    private String subjectId;
    private String modelId;
    private String chartId;
    private IntentionStatus status;
    // 用户问题-解析后
    private QuerySentence parsedQuery;
    // 用户问题-拆解后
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
    /**
     * The false initializer applies to the no-arg and converting constructors, while the all-args
     * constructor overwrites it. For a boolean named isDerived, Lombok generates isDerived() and
     * setDerived().
     */
    private boolean isDerived = false;
    private QuotedInfoBean quotedInfo;

    public ConversationChartSnapshot(ConversationResolvedChart resolvedChart) {
        this.subjectId = resolvedChart.getSubjectId();
        this.modelId = resolvedChart.getModelId();
        this.chartId = resolvedChart.getChartId();
        this.status = resolvedChart.getIntentionStatus();
        // The parsed query is stored under the name parsedQuery, read from the resolved chart's
        // getQuery.
        this.parsedQuery = resolvedChart.getQuery();
        this.transferredQuestion = resolvedChart.getTransferredQuestion();
        this.intention = convertIntention(resolvedChart.getIntention());
        this.chartType = resolvedChart.getChartType();
        this.chartDescription = resolvedChart.getChartDescription();
        this.conclusionContent = resolvedChart.getConclusionContent();
        this.predictable = resolvedChart.isPredictable();
        this.predicted = resolvedChart.isPredicted();
        this.outlierCheckResult = resolvedChart.getOutlierCheckResult();
        this.metricUnitList = resolvedChart.getMetricUnitList();
        this.quotedInfo = resolvedChart.getQuotedInfo();
    }

    private JSONObject convertIntention(Intention intention) {
        try {
            // Writing with Jackson first means the Jackson mapper's settings and annotations
            // decide the field names and values that end up in the fastjson object.
            return JSONObject.parseObject(ModelUtils.mapper.writeValueAsString(intention));
        } catch (JsonProcessingException e) {
            FineLoggerFactory.getLogger().error("[ConversationChartSnapshot] convertIntention error", e);
            // Wrapping the checked exception lets convertIntention be called directly from the
            // constructor.
            throw new RuntimeException(e);
        }
    }
}
