/*
 * Holds a point-in-time copy of business rules and terms, each kept as one global list and as
 * lists grouped under string keys; Lombok @Data generates accessors, equals, hashCode and toString
 * for this class and both nested classes.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * Snapshot of the global and per-subject business rules and business terms.
 */
@Data
public class KnowledgeConfigSnapshotDTO {
    /**
     * Primitive long, so an unset snapshot time reads as 0 rather than null.
     */
    private long snapshotTime;
    private List<BusinessRuleSnapshot> globalBusinessRules;
    private Map<String, List<BusinessRuleSnapshot>> subjectBusinessRules;
    private List<BusinessTermSnapshot> globalBusinessTerms;
    private Map<String, List<BusinessTermSnapshot>> subjectBusinessTerms;

    @Data
    public static class BusinessRuleSnapshot {
        private String ruleId;
        private String businessType;
        private String description;
        private String rangeType;
        private List<String> keywords;
    }

    @Data
    public static class BusinessTermSnapshot {
        private String word;
        private String alias;
        private String type;
    }
}
