/*
 * Records one dashboard query: its id, the original sentence, the time it was asked, the subject
 * id and a status. The status is the only field that can change. toSnapshot copies the id,
 * sentence, time and current status into a separate immutable snapshot and leaves out the subject
 * id.
 */
package com.solberix.plugin.chat.dashboard.session;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.HistorySnapshot;
import com.solberix.plugin.ai.base.session.QueryStatus;

public class FineDashboardHistoryRound implements DashboardHistoryRound {
    private final String queryId;
    private final QuerySentence originQuery;
    private final Long queryTime;
    private QueryStatus queryStatus;
    private final String subjectId;

    public FineDashboardHistoryRound(String queryId, QuerySentence originQuery, Long queryTime, String subjectId, QueryStatus queryStatus) {
        this.queryId = queryId;
        this.originQuery = originQuery;
        this.queryTime = queryTime;
        this.subjectId = subjectId;
        this.queryStatus = queryStatus;
    }

    @Override
    public String getQueryId() {
        return queryId;
    }

    @Override
    public QuerySentence getOriginQuery() {
        return originQuery;
    }

    @Override
    public Long getQueryTime() {
        return this.queryTime;
    }

    /**
     * No separate modified time is tracked, so this returns the query time even after setStatus
     * has changed the status.
     */
    @Override
    public Long getLastModifiedTime() {
        return this.queryTime;
    }

    @Override
    public QueryStatus getStatus() {
        return queryStatus;
    }

    @Override
    public String getSubjectId() {
        return subjectId;
    }

    @Override
    public void setStatus(QueryStatus status) {
        this.queryStatus = status;
    }

    /**
     * The snapshot takes the status at call time, so later setStatus calls don't reach it.
     */
    @Override
    public HistorySnapshot toSnapshot() {
        return new FineDashboardHistorySnapshot(
                queryId,
                this.getOriginQuery(),
                this.getQueryTime(),
                this.getStatus()
        );
    }
}
