package com.solberix.plugin.dora.agent.service.skill.dataquery;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Query analysis result.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class QueryAnalysis {
    
    /**
     * Query mode; "split" means the query is split into subqueries
     */
    private String mode;
    
    /**
     * Reason for the decision
     */
    private String reason;
    
    /**
     * List of subqueries used when mode is "split".
     */
    private List<SubQuery> subQueries;
    
    /**
     * Subquery
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class SubQuery {
        /**
         * Subquery statement
         */
        private String query;
        
        /**
         * Is it dependent on the previous subquery?
         */
        private boolean dependsOnPrevious;
    }
    
    /**
     * Whether to execute a single query directly (not split)
     */
    public boolean isSimple() {
        // Only an exact, case-sensitive "split" turns splitting on. A null, empty or differently
        // spelled mode counts as simple, and subQueries is then not meant to be used.
        return !"split".equals(mode);
    }
}
