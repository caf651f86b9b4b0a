/*
 * Records one question-and-answer round of a conversation: the query, its timestamps, its
 * processing status, the charts resolved for it and the analysis results attached when it
 * finishes. Either constructor starts a round in PROCESSING. complete then moves it to SUCCESS and
 * completeWithFailure moves it to FAILED, while continueProcessing returns it to PROCESSING.
 * Charts are kept in two lists, original resolvedCharts and derivedCharts, which updateCharts and
 * getChartById search by chart id. toSnapshot hands the whole round to
 * ConversationHistoryConverter.
 */
package com.solberix.plugin.conversation.session.history;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.HistoryRound;
import com.solberix.plugin.ai.base.session.HistorySnapshot;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.conversation.bean.QuotedInfoBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.data.bean.ChartDataInfoContext;
import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.session.history.util.ConversationHistoryConverter;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.fr.stable.StringUtils;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;

/**
 * HistoryRound 轮次，相当于一次答疑
 *
 */
@NoArgsConstructor
@Data
public class ConversationHistoryRound implements HistoryRound {
    private String queryId;
    private QuerySentence originQuery;

    private String conversationMode;

    private ResponseStrategy responseStrategy;
    /**
     * Epoch milliseconds taken at construction; lastModifiedTime stays null until complete,
     * completeWithFailure or continueProcessing stamps it.
     */
    private Long queryTime;
    private Long lastModifiedTime;
    private QueryStatus status;
    private String tagId;

    private String subjectId;

    private String modelId;

    /**
     * 取自第一个解析图表的意图状态
     */
    private IntentionStatus intentionStatus;

    // 原始意图
    private List<ConversationResolvedChart> resolvedCharts;

    // 衍生意图
    private List<ConversationResolvedChart> derivedCharts;

    /**
     * May stay null; the hand-written getter below wraps it in an Optional instead of returning it
     * directly.
     */
    private QuerySentence completedQuery;

    private ChartDataInfoContext chartDataInfoContext;

    private List<SubjectOptionDTO> subjectOptions;
    // 查询解析
    private String queryAnalysis;
    // 代表着那张图的结论
    private ConclusionDTO conclusion;
    private AttributionResult attributionResult;
    private AttributionSortedTablesDTO dimensionAttributionTablesDTO; // 维度归因分析列表
    private AttributionSortedTablesDTO combinationAttributionTablesDTO; // 组合归因分析列表
    private AttributionDecompositionNodeDTO attributionDecompositionNodeDTO;

    private StreamReportBuffer report;
    private String errorCode;
    private String errorMsg;
    private ConversationHistorySubjectStatus subjectStatus;

    /**
     * 引用数据
     */
    private QuotedInfoBean quotedInfo;

    private List<DisambiguationBean> disambiguationBeans;

    private TaskContext taskContext;

    /**
     * Both chart lists start empty here so the add and update methods can append to them; with the
     * no-argument constructor they stay null until a setter fills them.
     */
    public ConversationHistoryRound(String queryId, QuerySentence originQuery) {
        this.resolvedCharts = new ArrayList<>();
        this.derivedCharts = new ArrayList<>();
        this.queryId = queryId;
        this.originQuery = originQuery;
        this.queryTime = System.currentTimeMillis();
        this.status = QueryStatus.PROCESSING;
    }

    /**
     * Same as the two-argument constructor, and also records the conversation mode and response
     * strategy.
     */
    public ConversationHistoryRound(String queryId, QuerySentence originQuery, String conversationMode, ResponseStrategy responseStrategy) {
        this.resolvedCharts = new ArrayList<>();
        this.derivedCharts = new ArrayList<>();
        this.queryId = queryId;
        this.originQuery = originQuery;
        this.queryTime = System.currentTimeMillis();
        this.conversationMode = conversationMode;
        this.responseStrategy = responseStrategy;
        this.status = QueryStatus.PROCESSING;
    }

    public void addResolvedChart(AIResolvedChartDTO resolvedChart) {
        this.resolvedCharts.add(new ConversationResolvedChart(resolvedChart));
    }

    /**
     * A derived chart is flagged as derived and its soft-referenced result is cleared before
     * storing, so the kept entry holds no cached result object.
     */
    public void addDerivedChart(AIResolvedChartDTO derivedChart) {
        ConversationResolvedChart resolvedChart = new ConversationResolvedChart(derivedChart);
        resolvedChart.setDerived(true);
        resolvedChart.getBiResultSoftReference().clear();
        this.derivedCharts.add(resolvedChart);
    }

    /**
     * Replaces resolvedCharts wholesale with wrappers of chatResult's charts, dropping any added
     * earlier through addResolvedChart; derivedCharts is left untouched.
     * chatResult.getResolvedCharts() must be non-null because it is streamed before the emptiness
     * check. intentionStatus comes from the first chart, or is null when the list is empty, and
     * quotedInfo is converted only when present.
     */
    public void complete(String tagId, String subjectId, String modelId, AIChatResultDTO chatResult) {
        this.lastModifiedTime = System.currentTimeMillis();
        this.tagId = tagId;
        this.subjectId = subjectId;
        this.modelId = modelId;
        this.resolvedCharts = chatResult.getResolvedCharts().stream().map(ConversationResolvedChart::new).collect(Collectors.toList());
        this.intentionStatus = CollectionUtils.isNotEmpty(chatResult.getResolvedCharts()) ? chatResult.getResolvedCharts().get(0).getStatus() : null;
        this.queryAnalysis = chatResult.getQueryAnalysis();
        this.conclusion = chatResult.getConclusion();
        this.attributionResult = chatResult.getAttributionResult();
        this.subjectOptions = chatResult.getSubjectOptions();
        this.status = QueryStatus.SUCCESS;
        this.quotedInfo = chatResult.getQuotedInfo() != null ? QuotedInfoDTO.toQuotedInfoBean(chatResult.getQuotedInfo()) : null;
    }

    /**
     * Only the error fields, the timestamp and the status change; charts and results from earlier
     * steps stay as they were.
     */
    public void completeWithFailure(String errorCode, String errorMsg) {
        this.lastModifiedTime = System.currentTimeMillis();
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.status = QueryStatus.FAILED;
    }

    public void continueProcessing() {
        this.lastModifiedTime = System.currentTimeMillis();
        this.status = QueryStatus.PROCESSING;
    }

    /**
     * Takes the DTO list and wraps each element, so Lombok does not generate its own setter for
     * this field; the method below stores already-wrapped charts.
     */
    public void setResolvedCharts(List<AIResolvedChartDTO> resolvedCharts) {
        this.resolvedCharts = resolvedCharts.stream().map(ConversationResolvedChart::new).collect(Collectors.toList());
    }

    /**
     * The given list is stored as the field itself, so later changes made through either reference
     * are shared.
     */
    public void setResolvedChartsByOriginCharts(List<ConversationResolvedChart> resolvedCharts) {
        this.resolvedCharts = resolvedCharts;
    }

    /**
     * For each incoming chart, a single new wrapper replaces the first entry with the same id in
     * resolvedCharts and the first in derivedCharts. Ids found in neither list are ignored.
     * Because the same wrapper instance goes into both lists, a derived match sets the derived
     * flag on an object that resolvedCharts may also hold.
     */
    public void updateCharts(List<AIResolvedChartDTO> charts) {
        for (AIResolvedChartDTO chart : charts) {
            ConversationResolvedChart resolvedChart = new ConversationResolvedChart(chart);

            for (int i = 0; i < this.resolvedCharts.size(); i++) {
                if (StringUtils.equals(this.resolvedCharts.get(i).getChartId(), chart.getChartId())) {
                    this.resolvedCharts.set(i, resolvedChart);
                    break;
                }
            }

            for (int i = 0; i < this.derivedCharts.size(); i++) {
                if (StringUtils.equals(this.derivedCharts.get(i).getChartId(), chart.getChartId())) {
                    resolvedChart.setDerived(true);
                    this.derivedCharts.set(i, resolvedChart);
                    break;
                }
            }
        }
    }

    public Optional<QuerySentence> getCompletedQuery() {
        return Optional.ofNullable(completedQuery);
    }

    /**
     * A null or empty id returns the first resolved chart, or empty if there is none. Otherwise
     * resolved charts are searched before derived ones, so on a duplicate id the resolved chart is
     * returned.
     */
    public Optional<ConversationResolvedChart> getChartById(String chartId) {
        if (StringUtils.isEmpty(chartId)) {
            return resolvedCharts.isEmpty() ? Optional.empty() : Optional.of(resolvedCharts.get(0));
        }
        return Stream.concat(resolvedCharts.stream(), derivedCharts.stream())
            .filter(c -> c.getChartId().equals(chartId))
            .findFirst();
    }

    /**
     * 通过chart id，获取在history中对应的chart的idx，找不到时抛出RuntimeException
     *
     * @param chartId chart id
     * @return 对应在resolvedCharts中的idx
     */
    public int getResolvedChartIndexById(String chartId) {
        // Searches only resolvedCharts and skips null entries; with ids [a, b, a], asking for "a"
        // returns 0 because the first match wins.
        return IntStream.range(0, resolvedCharts.size()).filter(i -> {
            ConversationResolvedChart chart = resolvedCharts.get(i);
            return chart != null && StringUtils.equals(chartId, chart.getChartId());
        }).boxed().findFirst().orElseThrow(() -> new RuntimeException("chart id in history charts not found, chart id: " + chartId));
    }

    /**
     * The snapshot is built entirely by ConversationHistoryConverter from this round's current
     * fields.
     */
    @Override
    public HistorySnapshot toSnapshot() {
        return ConversationHistoryConverter.convertHistoryRoundToSnapshot(this);
    }
}
