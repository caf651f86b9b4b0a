/*
 * Turns a QueryIntention into a QueryMetaResult of candidate metas, which DashboardReranker then
 * takes as its first input.
 */
package com.solberix.plugin.chat.dashboard.api.searching;

import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;

public interface DashboardMetaSearcher {
    /**
     * 从词索引+embedding中查询候选meta
     *
     * @param queryIntention
     * @return
     */
    QueryMetaResult search(QueryIntention queryIntention);
}
