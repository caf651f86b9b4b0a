package com.solberix.plugin.chat.dashboard.searching.query;

import com.solberix.plugin.chat.dashboard.api.searching.query.Highlight;
import com.solberix.plugin.chat.dashboard.api.searching.query.InvertedIndexResult;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import lombok.RequiredArgsConstructor;

import java.util.List;

/**
 * The generated constructor takes meta, score and highlights in field order. None is checked for
 * null.
 */
@RequiredArgsConstructor
/**
 * SolbeRix Platform Inverted Index Search Result Data Structure
 * This class encapsulates metadata information and relevance scores for inverted index search results,
 * Provides standard data structure for search results and result sorting
 */
public class FineInvertedIndexResult implements InvertedIndexResult {
    
    /**
     * Dashboard metadata information containing dashboard structure and configuration details
     */
    private final SubjectResourceMetaInfo meta;
    
    /**
     * Search relevance score for ranking and sorting search results
     */
    private final Double score;

    /**
     * Highlight information list containing keywords matched and highlighted display
     */
    private final List<Highlight> highlights;

    @Override
    public SubjectResourceMetaInfo getMeta() {
        return meta;
    }

    @Override
    public Double getScore() {
        return score;
    }

    /**
     * 获取高亮信息列表
     *
     * @return 包含搜索关键词高亮显示的Highlight对象列表
     */
    @Override
    public List<Highlight> getHighlights() {
        // The list is returned as stored, not copied, so changes by a caller are seen by every
        // holder of this result.
        return highlights;
    }
}
