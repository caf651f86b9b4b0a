/*
 * Jackson-bound result for one target of a scheduled push. Lombok @Data supplies the accessors,
 * and @JsonProperty maps the snake_case JSON keys onto the camelCase fields.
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

    @JsonProperty("cloned_message_count")
    private Integer clonedMessageCount;

    @JsonProperty("cloned_artifact_count")
    private Integer clonedArtifactCount;

    private List<AgentCoreBridgeScheduledPushArtifact> artifacts;

    private String content;

    @JsonProperty("error_message")
    private String errorMessage;
}
