package com.solberix.plugin.dora.im.service.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * One monitor record reported by the IM gateway for a finished (or failed) agent run.
 */
@Builder
@Data
public class ImMonitorRecordDTO {
    private String channelType;
    private String queryId;
    private String sessionId;
    private String agentId;
    private String agentName;
    private String userId;
    private String userName;
    private String query;
    private String status;
    /**
     * Boxed, so fields left unset in the builder stay null rather than zero.
     */
    private Long latencyMs;
    private String errorMessage;
    private Long createdAt;
    private Long completedAt;
    private String runId;
    private String threadId;
    private String finalAnswer;
    private Long inputTokens;
    private Long outputTokens;
    private Long totalTokens;
    private List<String> detectedTools;
    private List<String> detectedSqlList;
}
