package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * The bridge's answer to a scheduled push job submission.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeScheduledPushJobSubmitResult {

    private String jobId;
    private String executionId;
    private String status;
    private Long submittedAt;
}
