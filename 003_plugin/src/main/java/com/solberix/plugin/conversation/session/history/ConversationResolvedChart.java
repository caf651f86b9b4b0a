/*
 * Holds one chart resolved from a conversation history round as a Lombok data object, with
 * getters, setters, a no-argument constructor and an all-argument constructor. The DTO constructor
 * copies the resolved chart's fields. It keeps the raw BI result only through a soft reference, so
 * memory pressure may drop it, and converts the quoted info into its bean form.
 */
package com.solberix.plugin.conversation.session.history;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.MetricUnitBean;
import com.solberix.plugin.conversation.bean.QuotedInfoBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.outlier.OutlierCheckResult;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.type.ChartType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * ConversationHistoryRound的解析结果中的图表对象
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConversationResolvedChart {

    /**
     * 数据主题id
     */
    private String subjectId;

    /**
     * 模型id
     */
    private String modelId;

    /**
     * 图表id
     */
    private String chartId;

    /**
     * 意图状态
     */
    private IntentionStatus intentionStatus;

    /**
     * 原始查询
     */
    private QuerySentence query;

    /**
     * 转换问
     */
    private QuerySentence transferredQuestion;

    /**
     * 图表配置
     */
    private WidgetBean widgetBean;

    /**
     * 意图
     */
    private Intention intention;

    /**
     * 图表类型
     */
    private ChartType chartType;

    /**
     * 图表结论
     */
    private QuerySentence chartDescription;

    /**
     * 图表中的文本块
     */
    private QuerySentence conclusionContent;

    /**
     * 是否可预测
     */
    private boolean predictable;

    /**
     * 是否预测过
     */
    private boolean predicted;

    /**
     * 异常检测结果
     */
    private OutlierCheckResult outlierCheckResult;

    /**
     * 指标单元
     */
    private List<MetricUnitBean> metricUnitList;

    /**
     * 图表原始数据组件
     */
    private SoftReference<BIResult> biResultSoftReference;

    /**
     * 是否需要计算派生指标
     */
    private boolean isDerived = false;

    /**
     * 引用信息
     */
    private QuotedInfoBean quotedInfo;

    /**
     * Copies the DTO field by field. The DTO's origin intention becomes intention and its parsed
     * query becomes query. isDerived is not set here and keeps its default of false.
     */
    public ConversationResolvedChart(AIResolvedChartDTO resolvedChart) {
        subjectId = resolvedChart.getSubjectId();
        modelId = resolvedChart.getModelId();
        widgetBean = resolvedChart.getWidgetBean();
        intention = resolvedChart.getOriginIntention();
        chartId = resolvedChart.getChartId();
        intentionStatus = resolvedChart.getStatus();
        chartType = resolvedChart.getChartType();
        chartDescription = resolvedChart.getChartDescription();
        conclusionContent = resolvedChart.getConclusionContent();
        predictable = resolvedChart.isPredictable();
        predicted = resolvedChart.isPredicted();
        outlierCheckResult = resolvedChart.getOutlierCheckResult();
        query = resolvedChart.getParsedQuery();
        metricUnitList = resolvedChart.getMetricUnitList();
        transferredQuestion = resolvedChart.getTransferredQuestion();
        // The garbage collector may clear this reference when memory runs low, so a later get()
        // can return null and readers must cope without the raw data. A null origin data also
        // gives a reference whose get() returns null.
        biResultSoftReference = new SoftReference<>(resolvedChart.getOriginData());
        // Null quoted info stays null and is never passed to the converter; any other value is
        // turned into a QuotedInfoBean.
        quotedInfo = resolvedChart.getQuotedInfo() != null ? QuotedInfoDTO.toQuotedInfoBean(resolvedChart.getQuotedInfo()) : null;
    }
}
