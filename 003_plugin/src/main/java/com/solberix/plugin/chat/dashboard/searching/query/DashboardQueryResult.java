package com.solberix.plugin.chat.dashboard.searching.query;

import com.solberix.plugin.chat.dashboard.api.searching.query.Highlight;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import lombok.Data;

import java.util.List;

@Data
/**
 * SolbeRix Platform Search Result Data Structure
 * This class encapsulates complete information for individual search results, including metadata, similarity scores and keyword highlights,
 * Provides benchmark data structure for search results display and keyword highlighting
 */
public class DashboardQueryResult implements QueryMetaResult.QueryResult {
    
    /**
     * Dashboard metadata information containing dashboard structure and configuration details
     */
    private final SubjectResourceMetaInfo meta;
    
    /**
     * BM25 relevance scoring for search matching
     */
    private final Double bm25Score;
    
    /**
     * Embedding vector similarity scoring for semantic matching
     */
    private final Double embedScore;
    
    /**
     * Highlight information list containing keywords matched and highlighted display
     */
    private final List<Highlight> highlights;

    /**
     * 获取仪表板元数据信息
     *
     * @return SubjectResourceMetaInfo对象，包含仪表板的结构和配置信息
     */
    @Override
    public SubjectResourceMetaInfo getMeta() {
        return meta;
    }

    /**
     * 获取BM25相关性评分
     *
     * @return BM25算法计算的搜索相关性评分
     */
    @Override
    public Double getBm25Score() {
        // Boxed Double: nothing here rejects null, so code that compares or sums scores must allow
        // for it.
        return bm25Score;
    }

    /**
     * 获取嵌入向量相似度评分
     *
     * @return 基于嵌入向量的语义相似度评分
     */
    @Override
    public Double getEmbedScore() {
        return embedScore;
    }

    /**
     * 获取高亮信息列表
     *
     * @return 包含搜索关键词高亮显示的Highlight对象列表
     */
    @Override
    public List<Highlight> getHighlights() {
        // The list is returned as stored, so a caller that changes it changes this result.
        return highlights;
    }
}
