/*
 * Defines one query round of a session history, with a settable status, and its conversion to a
 * getter-only HistorySnapshot.
 */
package com.solberix.plugin.ai.base.session;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

public interface HistoryRound {

    String getQueryId();

    QuerySentence getOriginQuery();

    Long getQueryTime();

    Long getLastModifiedTime();

    QueryStatus getStatus();

    String getSubjectId();

    void setStatus(QueryStatus status);

    HistorySnapshot toSnapshot();
}
