/*
 * Describes one delivery target for a scheduled push, written with snake_case JSON keys; Lombok
 * supplies the setters, a builder and both constructors.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentCoreBridgeScheduledPushTarget {
    @JsonProperty("target_id")
    private String targetId;

    @JsonProperty("thread_id")
    private String threadId;

    @JsonProperty("query_id")
    private String queryId;

    @JsonProperty("task_name")
    private String taskName;

    /**
     * Free-form extra data, which stays null unless it is set through the builder or a setter.
     */
    private Map<String, Object> metadata;
}
