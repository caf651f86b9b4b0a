/*
 * Holds one round of a conversation: the parsed query, its intentions and the widgets built for
 * it. The query id, model id and timestamp are fixed at construction, while the intention and
 * widget lists can be replaced together under a write lock and are read under the read lock.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FineConversationSessionHistoryRound implements ConversationSubjectSession.HistoryRound {

    private final QuerySentence query;

    private final List<Intention> intentionList;

    private final List<WidgetBean> widgetBeanList;

    /**
     * Guards only the intention and widget lists, since the other fields are final and never
     * change.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final String queryId;

    private final String modelId;

    private final Long queryTimestamp;

    /**
     * Keeps the given list references as they are. Callers still holding those lists see later
     * resets, and the lists must support clear and add.
     */
    public FineConversationSessionHistoryRound(QuerySentence query, List<Intention> intentionList,
                                               List<WidgetBean> widgetBeanList, String queryId,
                                               String modelId, Long queryTimestamp) {
        this.query = query;
        this.intentionList = intentionList;
        this.widgetBeanList = widgetBeanList;
        this.queryId = queryId;
        this.modelId = modelId;
        this.queryTimestamp = queryTimestamp;
    }

    @Override
    public String getQueryId() {
        return queryId;
    }

    @Override
    public List<WidgetBean> getWidgetBeanList() {
        lock.readLock().lock();
        try {
            return widgetBeanList;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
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

    /**
     * Swaps both lists in one write-locked step. For example, reset(i, null) leaves intentions as
     * [i] and widgets empty, and an empty widget list makes FineWidgetExportService.export fail at
     * get(0). A null intention is still added.
     */
    public void resetIntentionAndWidgetBeanList(Intention intention, WidgetBean widgetBean) {
        lock.writeLock().lock();
        try {
            this.intentionList.clear();
            this.intentionList.add(intention);
            this.widgetBeanList.clear();
            if (widgetBean != null)
                this.widgetBeanList.add(widgetBean);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public Long getQueryTimestamp() {
        return queryTimestamp;
    }
}
