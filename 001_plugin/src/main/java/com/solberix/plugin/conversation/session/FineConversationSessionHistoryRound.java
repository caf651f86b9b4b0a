/*
 * Holds one round of a conversation session: the query sentence and its ids, the intentions parsed
 * from it, the widgets built for them, chart ids, sub-queries, intention statuses and subject
 * options. Most fields are fixed at construction, while the query, subject id, model id, chart
 * data context and completed query can be replaced later through setters. The intention and widget
 * lists are read and rewritten under one shared read-write lock. A reset by index replaces the
 * intention and the widget at the same position, so the two lists are treated as aligned by
 * position.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.data.bean.ChartDataInfoContext;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FineConversationSessionHistoryRound implements ConversationSession.HistoryRound {

    private QuerySentence query;

    /**
     * Final reference whose contents the reset methods replace in place, so the list given to the
     * constructor must support clear, addAll and set.
     */
    private final List<Intention> intentionList;

    private final List<IntentionStatus> intentionStatusList;

    /**
     * Follows the same in-place rules as the intention list, and entries are addressed by the same
     * index as the intentions.
     */
    private final List<WidgetBean> widgetBeanList;

    private final List<String> chartIds;

    private final List<QuerySentence> subQueryList;
    /**
     * 锁
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    @NotNull
    private final String queryId;
    /**
     * 该字段可更新
     */
    @NotNull
    private String subjectId;
    @NotNull
    private String modelId;

    @NotNull
    private final Long queryTimestamp;
    @Nullable
    private final AIRankSubjectResult aiRankSubjectResult;


    @NotNull
    private final List<SubjectOptionDTO> subjectOptionDTOList;

    /**
     * Stays null until setChartDataInfoContext is called.
     */
    private ChartDataInfoContext chartDataInfoContext;
    /**
     * 完成处理后的query
     */
    private QuerySentence completedQuery;

    /**
     * Each list argument is stored as the same object, so later resets clear and refill the
     * objects the caller passed in.
     */
    public FineConversationSessionHistoryRound(@NotNull QuerySentence query,
                                               @NotNull String subjectId,
                                               @NotNull List<Intention> intentionList,
                                               List<WidgetBean> widgetBeanList,
                                               @NotNull String queryId,
                                               @NotNull String modelId,
                                               @Nullable AIRankSubjectResult aiRankSubjectResult,
                                               @NotNull Long queryTimestamp,
                                               @NotNull List<SubjectOptionDTO> subjectOptionDTOList,
                                               List<String> chatIds,
                                               List<QuerySentence> sqlitQueryList,
                                               List<IntentionStatus> intentionStatusList) {
        this.query = query;
        this.intentionList = intentionList;
        this.widgetBeanList = widgetBeanList;
        this.queryId = queryId;
        this.subjectId = subjectId;
        this.modelId = modelId;
        this.aiRankSubjectResult = aiRankSubjectResult;
        this.queryTimestamp = queryTimestamp;
        this.subjectOptionDTOList = subjectOptionDTOList;
        // The chatIds argument becomes the list returned by getChartIdList.
        this.chartIds = chatIds;
        this.subQueryList = sqlitQueryList;
        this.intentionStatusList = intentionStatusList;
    }


    @Override
    @NotNull
    public String getQueryId() {
        return this.queryId;
    }

    @NotNull
    @Override
    public String getSubjectId() {
        return this.subjectId;
    }

    @Override
    public List<WidgetBean> getWidgetBeanList() {
        // The read lock keeps this read from overlapping a reset that holds the write lock.
        lock.readLock().lock();
        try {
            return widgetBeanList;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    @NotNull
    public QuerySentence getQuery() {
        return query;
    }

    @Override
    public List<Intention> getIntentionList() {
        lock.readLock().lock();
        try {
            return intentionList;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<IntentionStatus> getIntentionStatusList() {
        return this.intentionStatusList;
    }

    @Override
    public List<String> getChartIdList() {
        return this.chartIds;
    }

    @Override
    public List<QuerySentence> getSubQueryList() {
        return this.subQueryList;
    }

    @Override
    public Optional<QuerySentence> getCompletedQuery() {
        // Gives an empty Optional until setCompletedQuery stores a value.
        return Optional.ofNullable(completedQuery);
    }

    /**
     * 重置意图解析与图表生成结果
     *
     * @param intentions 意图列表
     * @param widgetBeans 图表列表
     */
    @Override
    public void resetIntentionAndWidgetBeanList(List<Intention> intentions, List<WidgetBean> widgetBeans) {
        // Holding the write lock across both clear-and-refill steps means a reader that takes the
        // read lock never gets in between them.
        lock.writeLock().lock();
        try {
            intentionList.clear();
            intentionList.addAll(intentions);
            widgetBeanList.clear();
            // A null widgetBeans leaves the widget list empty while the intentions are refilled.
            if (widgetBeans != null) {
                widgetBeanList.addAll(widgetBeans);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 重置指定位置的意图解析与图表生成结果
     *
     * @param index 位置
     * @param intention 意图
     * @param widgetBean 图表，为null时不替换
     */
    @Override
    public void resetIntentionAndWidgetBean(int index, Intention intention, WidgetBean widgetBean) {
        lock.writeLock().lock();
        try {
            // The bounds are checked against the intention list only. With three intentions, index
            // 3 throws IllegalArgumentException before either list changes.
            if (index < 0 || index >= intentionList.size()) {
                throw new IllegalArgumentException("reset intent and widget index out of range:" + index);
            }
            intentionList.set(index, intention);
            // A null widget keeps the existing widget at that index, so only the intention is
            // replaced.
            if (widgetBean != null) {
                widgetBeanList.set(index, widgetBean);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public String getModelId() {
        return this.modelId;
    }

    @Override
    @NotNull
    public Optional<AIRankSubjectResult> getAiRankSubjectResult() {
        // The rank result may be null from construction, so it is wrapped rather than returned
        // directly.
        return Optional.ofNullable(aiRankSubjectResult);
    }

    @Override
    @NotNull
    public List<SubjectOptionDTO> getSubjectOptionDTOList() {
        return subjectOptionDTOList;
    }

    @Override
    public Long getQueryTimestamp() {
        return queryTimestamp;
    }

    /**
     * The setters take no lock, unlike the list resets.
     */
    public void setQuery(QuerySentence query) {
        this.query = query;
    }

    public void setSubjectId(@NotNull String subjectId) {
        this.subjectId = subjectId;
    }

    public void setModelId(@NotNull String modelId) {
        this.modelId = modelId;
    }

    public ChartDataInfoContext getChartDataInfoContext() {
        return chartDataInfoContext;
    }

    public void setChartDataInfoContext(ChartDataInfoContext chartDataInfoContext) {
        this.chartDataInfoContext = chartDataInfoContext;
    }

    public void setCompletedQuery(QuerySentence completedQuery) {
        this.completedQuery = completedQuery;
    }
}
