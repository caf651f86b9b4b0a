package com.solberix.plugin.chat.dashboard.searching.query;

import com.solberix.plugin.chat.dashboard.api.searching.query.EmbeddingResult;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import lombok.RequiredArgsConstructor;

/**
 * The generated constructor takes meta and then similarity, in field order. Neither is checked for
 * null.
 */
@RequiredArgsConstructor
/**
 * SolbeRix Platform Embedding Search Result Data Structure
 * This class encapsulates metadata information and vector similarity scores for embedding search results,
 * Provides standard data structure for semantic similarity search results and result sorting
 */
public class FineEmbeddingResult implements EmbeddingResult {
    
    /**
     * Dashboard metadata information containing dashboard structure and configuration details
     */
    private final SubjectResourceMetaInfo meta;
    
    /**
     * Vector similarity score for semantic matching and result ranking
     */
    private final Double similarity;

    @Override
    public SubjectResourceMetaInfo getMeta() {
        return meta;
    }

    @Override
    public Double getSimilarity() {
        // Boxed Double, which may be null since the constructor does not check it.
        return similarity;
    }
}
