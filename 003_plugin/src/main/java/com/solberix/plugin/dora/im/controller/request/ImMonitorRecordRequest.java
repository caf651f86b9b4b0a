/*
 * Request body the IM gateway posts to report a monitor record. Bean validation requires
 * channelType and queryId to be non-blank; every other field is optional. The controller resolves
 * the session and agent ids first and passes them to toDTO, which copies the remaining fields into
 * the service DTO.
 */
package com.solberix.plugin.dora.im.controller.request;

import com.solberix.plugin.dora.im.service.dto.ImMonitorRecordDTO;

import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ImMonitorRecordRequest {

    @NotBlank(message = "channelType can not be blank")
    private String channelType;

    @NotBlank(message = "queryId can not be blank")
    private String queryId;

    /**
     * Falls back to threadId when blank.
     */
    private String sessionId;

    /**
     * Resolved from the bot binding of botId when blank.
     */
    private String agentId;

    /**
     * Not copied by toDTO; it only matters while the agent id is being resolved.
     */
    private String botId;
    private String agentName;
    private String userId;
    private String userName;
    private String query;
    private String status;
    /**
     * Boxed, so an unreported latency stays null instead of zero.
     */
    private Long latencyMs;
    private String errorMessage;
    /**
     * Both timestamps stay null when the gateway omits them.
     */
    private Long createdAt;
    private Long completedAt;
    private String runId;
    private String threadId;
    private String finalAnswer;
    /**
     * Token counts stay null when not reported, which differs from a reported zero.
     */
    private Long inputTokens;
    private Long outputTokens;
    private Long totalTokens;
    /**
     * Both lists pass to the DTO as the same references, not copies.
     */
    private List<String> detectedTools;
    private List<String> detectedSqlList;

    /**
     * Copies every field into a service DTO, with the session and agent ids already resolved by
     * the controller.
     */
    public ImMonitorRecordDTO toDTO(String resolvedSessionId, String resolvedAgentId) {
        // The raw sessionId and agentId fields are never read here; only the resolved arguments
        // reach the DTO.
        return ImMonitorRecordDTO.builder()
                .channelType(channelType)
                .queryId(queryId)
                .sessionId(resolvedSessionId)
                .agentId(resolvedAgentId)
                .agentName(agentName)
                .userId(userId)
                .userName(userName)
                .query(query)
                .status(status)
                .latencyMs(latencyMs)
                .errorMessage(errorMessage)
                .createdAt(createdAt)
                .completedAt(completedAt)
                .runId(runId)
                .threadId(threadId)
                .finalAnswer(finalAnswer)
                .inputTokens(inputTokens)
                .outputTokens(outputTokens)
                .totalTokens(totalTokens)
                .detectedTools(detectedTools)
                .detectedSqlList(detectedSqlList)
                .build();
    }
}
