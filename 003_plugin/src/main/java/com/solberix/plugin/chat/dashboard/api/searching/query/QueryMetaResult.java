/*
 * Result of DashboardMetaSearcher.search, holding one QueryResult per candidate meta.
 */
package com.solberix.plugin.chat.dashboard.api.searching.query;

import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;

import java.util.List;

public interface QueryMetaResult {
    List<QueryResult> getQueryResults();

    /**
     * Keeps the BM25 and embedding scores apart, along with the highlights, and DashboardReranker
     * receives all of them.
     */
    interface QueryResult {
        SubjectResourceMetaInfo getMeta();

        Double getBm25Score();

        Double getEmbedScore();

        List<Highlight> getHighlights();
    }
}
