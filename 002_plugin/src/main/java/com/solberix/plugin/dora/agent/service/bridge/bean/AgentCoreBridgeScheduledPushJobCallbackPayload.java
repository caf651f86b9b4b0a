package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Body the bridge posts when a scheduled push job ends.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeScheduledPushJobCallbackPayload {

    private String jobId;
    private String executionId;
    private String status;
    private String errorMessage;
    private AgentCoreBridgeScheduledPushExecuteResult result;
}
