package com.solberix.plugin.chat.dashboard.searching.query;

import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import lombok.Data;

import java.util.List;

@Data
/**
 * SolbeRix Platform Comprehensive Search Result Data Structure
 * This class encapsulates complete search results collection, containing multiple search result items,
 * Provides standard data structure for search results aggregation and unified access
 */
public class FineQueryMetaResult implements QueryMetaResult {
    
    /**
     * Search results collection containing all matched query result items
     */
    private final List<QueryResult> queryResults;
    @Override
    public List<QueryResult> getQueryResults() {
        return queryResults;
    }
}
