/*
 * Reorders the candidates from DashboardMetaSearcher using the user profile and the query,
 * producing a RerankResult.
 */
package com.solberix.plugin.chat.dashboard.api.searching;

import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.api.searching.user.SearchingUserProfile;

/**
 * Receives the QueryIntention alongside the result built from it, so scoring can combine the
 * query's terms and embeddings with each candidate's first-pass scores.
 */
public interface DashboardReranker {
    /**
     * 使用embedding+分词结果寻找用户可能观看的meta
     * 无论embedding还是分词，都可以利用用户/user视角的方式，将常用meta送进bert进行判断，得分高的meta具有更高优先级
     *
     * @param queryResult
     * @param userProfile
     * @param queryIntention
     * @return
     */
    RerankResult rerank(QueryMetaResult queryResult, SearchingUserProfile userProfile, QueryIntention queryIntention);
}
