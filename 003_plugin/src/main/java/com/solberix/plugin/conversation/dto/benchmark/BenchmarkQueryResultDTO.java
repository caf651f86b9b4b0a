/*
 * Holds the outcome of one benchmark query as a plain data object; Lombok @Data generates its
 * getters, setters, equals, hashCode and toString.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class BenchmarkQueryResultDTO {
    private String queryId;
    private String query;
    private String subjectId;
    private String tagId;
    private String status;
    private String currentPhase;

    private double autoConfidence;
    private String autoEvaluation;

    /**
     * The boxed Boolean can be null as well as true or false, while primitives such as
     * autoConfidence default to zero.
     */
    private Boolean manualConfirm;
    private String manualFeedback;

    private String errorCode;
    private String errorMessage;

    private long executionTime;

    private Object chatResult;

    private List<String> parsedHeaders;
    private List<List<Object>> parsedRows;

    /**
     * These scores are boxed Double, so each can be null, where a primitive would read 0.0.
     */
    private Double semanticScore;
    private Double fieldScore;
    private Double dataScore;
    private String semanticReason;
    private String fieldReason;
    private String dataReason;
    private Double dataMatchScore;
    private String explanation;
    private List<SuggestionDTO> suggestions;
    @Deprecated
    private String suggestion;

    private Long reviewedAt;
    private String reviewedBy;

    private String conclusionQuery;
    private String intentionInfo;

    private List<SseProgressDTO> sseProgress;
    private String thinkingContent;
    private Map<String, Long> phaseDurations;
    private String executionMode;
}
