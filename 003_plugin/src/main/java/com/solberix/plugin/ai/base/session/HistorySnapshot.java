/*
 * Getter-only view of a history round: query id, original query, query time and status.
 */
package com.solberix.plugin.ai.base.session;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

/**
 * HistorySnapshot 历史快照
 */
public interface HistorySnapshot {

    String getQueryId();

    QuerySentence getOriginQuery();

    Long getQueryTime();

    QueryStatus getStatus();
}
