/*
 * Immutable record of one dashboard query round. It holds the query id, original sentence, query
 * time and status captured when the round's toSnapshot ran. Unlike the round, it has no subject
 * id, no modified time and no setters.
 */
package com.solberix.plugin.chat.dashboard.session;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.QueryStatus;

public class FineDashboardHistorySnapshot implements DashboardHistorySnapshot {
    private final String queryId;
    private final QuerySentence originQuery;
    private final Long queryTime;
    private final QueryStatus queryStatus;

    public FineDashboardHistorySnapshot(String queryId, QuerySentence originQuery, Long queryTime, QueryStatus queryStatus) {
        this.queryId = queryId;
        this.originQuery = originQuery;
        this.queryTime = queryTime;
        this.queryStatus = queryStatus;
    }

    @Override
    public String getQueryId() {
        return this.queryId;
    }

    @Override
    public QuerySentence getOriginQuery() {
        return originQuery;
    }

    @Override
    public Long getQueryTime() {
        return queryTime;
    }

    @Override
    public QueryStatus getStatus() {
        return queryStatus;
    }
}
