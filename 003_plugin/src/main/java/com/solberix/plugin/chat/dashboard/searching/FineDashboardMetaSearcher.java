/*
 * Finds dashboard metadata for a query intention by combining an inverted-index search and a
 * vector similarity search. Index hits are capped at 30, and each hit carries its own score plus
 * the similarity of the vector hit with the same meta id, or 0 if there is none. When the index
 * returns nothing, the vector hits alone are returned with an index score of 0.
 */
package com.solberix.plugin.chat.dashboard.searching;

import com.solberix.plugin.chat.dashboard.api.searching.DashboardMetaSearcher;
import com.solberix.plugin.chat.dashboard.api.searching.query.EmbeddingResult;
import com.solberix.plugin.chat.dashboard.api.searching.query.InvertedIndexResult;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import com.solberix.plugin.chat.dashboard.bean.IndexQueryBean;
import com.solberix.plugin.chat.dashboard.es.repo.ESMetaIndexDashboardRepository;
import com.solberix.plugin.chat.dashboard.es.repo.MetaVectorsDashboardRepository;
import com.solberix.plugin.chat.dashboard.searching.query.DashboardQueryResult;
import com.solberix.plugin.chat.dashboard.searching.query.FineQueryMetaResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class FineDashboardMetaSearcher implements DashboardMetaSearcher {

    /**
     * Both stores are looked up once at construction and used for every search.
     */
    private final MetaVectorsDashboardRepository dashboardVectorsStorage = ConversationContext.getBean(MetaVectorsDashboardRepository.class);
    private final ESMetaIndexDashboardRepository dashboardMetaStorage = ConversationContext.getBean(ESMetaIndexDashboardRepository.class);

    /**
     * 根据查询的意图返回多个meta信息
     *
     * @param queryIntention 查询的意图、查询词信息
     */
    @Override
    public QueryMetaResult search(QueryIntention queryIntention) {
        List<InvertedIndexResult> invertedIndexResults = dashboardMetaStorage.query(new IndexQueryBean(queryIntention.getQuery(), queryIntention.getTerms(), queryIntention.getMatchResourceIds()));
        // Keeps only the first 30 index hits, in the order the index repository returned them.
        List<InvertedIndexResult> limitedInvertedIndexResults = invertedIndexResults.stream().limit(30L).collect(Collectors.toList());
        List<EmbeddingResult> embeddingResults = dashboardVectorsStorage.query(queryIntention.getEmbeddings());
        // Similarity keyed by meta id for the merge below. Collectors.toMap throws
        // IllegalStateException if two vector hits share a meta id.
        Map<String, Double> embedMap = embeddingResults.stream().filter(e -> e.getMeta() != null).collect(Collectors.toMap(e -> e.getMeta().getId(), EmbeddingResult::getSimilarity));
        // 没有倒排结果
        if (limitedInvertedIndexResults.isEmpty()) {
            // 只返回向量结果
            List<QueryMetaResult.QueryResult> emptyInvertedResults = embeddingResults.stream().filter(e -> e.getMeta() != null).map(r -> new DashboardQueryResult(r.getMeta(), 0D, r.getSimilarity(), Collections.emptyList())).collect(Collectors.toList());
            // Vector hits with a null meta are dropped. Each remaining hit gets an index score of
            // 0 and no highlights.
            return new FineQueryMetaResult(emptyInvertedResults);
        }
        // 合并向量和倒排的结果
        List<QueryMetaResult.QueryResult> dashboardQueryResults =
                limitedInvertedIndexResults.stream().filter(e -> e.getMeta() != null).map(r -> new DashboardQueryResult(r.getMeta(), r.getScore(), embedMap.getOrDefault(r.getMeta().getId(), 0D), r.getHighlights())).collect(Collectors.toList());
        // In this branch only index hits survive. For example, index hits {a,b} and vector hits
        // {b:0.8, c:0.9} give a(score,0) and b(score,0.8), and c is left out.
        return new FineQueryMetaResult(dashboardQueryResults);
    }
}
