/*
 * Reports how delivery to one target went: the send status, the checkpoint, counts of cloned
 * messages and artifacts, the artifacts themselves and any error, all bound to snake_case JSON
 * keys.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class AgentCoreBridgeScheduledPushTargetResult {
    @JsonProperty("target_id")
    private String targetId;

    @JsonProperty("thread_id")
    private String threadId;

    @JsonProperty("send_status")
    private String sendStatus;

    @JsonProperty("checkpoint_id")
    private String checkpointId;

    /**
     * The boxed counts stay null when the key is absent, which keeps that case apart from zero.
     */
    @JsonProperty("cloned_message_count")
    private Integer clonedMessageCount;

    @JsonProperty("cloned_artifact_count")
    private Integer clonedArtifactCount;

    private List<AgentCoreBridgeScheduledPushArtifact> artifacts;

    @JsonProperty("error_message")
    private String errorMessage;
}
