/*
 * Groups the data-query parameter types as nested static Lombok data holders with no logic of
 * their own. Lombok generates getters, setters, equals, hashCode, toString, a no-arg constructor
 * and an all-args constructor for each one. The all-args constructor takes its parameters in field
 * declaration order, so reordering or inserting fields changes every positional constructor call.
 */
package com.solberix.plugin.dora.agent.service.dto.dataquery;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Shared parameter classes for data query handling.
 */
public class DataQueryParams {

    /** A data-query intention extracted from user text */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class IntentionParam {
        private String id;

        private String type;

        private List<String> dimensions;

        private List<String> metrics;

        /**
         * Each filter map has Object values, so callers must cast or check the value types
         * themselves.
         */
        private List<Map<String, Object>> filters;

        private String aggregation;
    }

    /** A candidate subject domain */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SubjectCandidate {
        private String subjectId;

        private String subjectName;

        private String description;

        private String schema;
    }

    /** A resolved field with linking metadata */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class LinkedFieldParam {
        private String token;

        private String fieldName;

        private String tableName;

        private String wordType;

        /**
         * This is a primitive double, so the no-arg constructor leaves it at 0.0 and it can never
         * be null.
         */
        private double confidence;
    }

    /** A resolved query with field linking results */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ResolvedQueryParam {
        private String originalText;

        private List<String> tokens;

        private List<LinkedFieldParam> linkedFields;

        private String dsl;
    }

    /** A knowledge entry */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class KnowledgeParam {
        private String id;

        private String description;

        private String businessType;

        private String effectRule;
    }

    /** A disambiguation result */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class DisambiguationParam {
        private String word;

        /**
         * This is a primitive boolean, so Lombok names its getter isResolved and it defaults to
         * false.
         */
        private boolean resolved;

        private String selectedField;

        private String wordType;

        private String subjectId;

        private String modelId;

        private String tableId;

        private String transferName;

        private String dimensionEnum;

        /**
         * Candidate maps hold only String values, unlike the Object-valued filter maps in
         * IntentionParam.
         */
        private List<Map<String, String>> candidates;
    }

    /** A pre-resolved choice item */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class PreResolvedChoice {
        /**
         * These fields repeat DisambiguationParam's fields in the same order, without resolved and
         * candidates.
         */
        private String word;

        private String selectedField;

        private String wordType;

        private String subjectId;

        private String modelId;

        private String tableId;

        private String transferName;

        private String dimensionEnum;
    }

    /** A matched knowledge entry */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class MatchedKnowledgeParam {
        /**
         * This type has KnowledgeParam's first three fields without effectRule.
         */
        private String id;

        private String description;

        private String businessType;
    }
}
