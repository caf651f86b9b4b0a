/*
 * Holds the outcome of resolving a question's words to data fields: the resolved query with its
 * linked fields, one disambiguation entry per word, matched knowledge items and an optional
 * pending question for the user. Lombok generates accessors, equals, hashCode, toString, both
 * constructors and a builder for the outer class and for each nested class.
 */
package com.solberix.plugin.dora.agent.service.dto.dataquery;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 询问与排歧结果。
 * 
 * 这是字段级语义理解结果，不是 SQL 草稿。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryResolveResultDTO {

    private ResolvedQueryDTO resolvedQuery;
    /**
     * None of the lists has a builder default, so a list left unset through the builder or the
     * no-args constructor is null rather than empty.
     */
    private List<DisambiguationDTO> disambiguation;
    private List<MatchedKnowledgeDTO> matchedKnowledge;
    /**
     * A primitive, so it reads false when left unset and can never be null.
     */
    private boolean needsUserInput;
    private PendingDisambiguationDTO pendingDisambiguation;
    private String modelId;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class ResolvedQueryDTO {
        private String originalText;
        private String normalizedQuery;
        private List<String> tokens;
        private List<LinkedFieldDTO> linkedFields;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class LinkedFieldDTO {
        private String token;
        private String fieldName;
        private String tableName;
        private String wordType;
        /**
         * A primitive double, so an unset confidence reads 0.0, the same as a real zero score.
         */
        private double confidence;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class DisambiguationDTO {
        private String word;
        private boolean resolved;
        private String selectedField;
        private String wordType;
        private String subjectId;
        private String modelId;
        private String tableId;
        private String transferName;
        private String dimensionEnum;
        /**
         * Uses the same element type as the pending question's options, so a candidate list can be
         * placed there without conversion.
         */
        private List<CandidateFieldDTO> candidates;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class CandidateFieldDTO {
        private String fieldName;
        private String tableName;
        private String wordType;
        private String subjectId;
        private String modelId;
        private String tableId;
        private String transferName;
        private String dimensionEnum;
        private String description;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class MatchedKnowledgeDTO {
        private String id;
        private String description;
        private String businessType;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class PendingDisambiguationDTO {
        private String word;
        private String question;
        private List<CandidateFieldDTO> options;
    }
}
