/*
 * Holds one conversation thread decoded from JSON: the thread_id key fills threadId, the
 * checkpoint object nests as its own bean, and unknown keys are dropped.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeThreadHistory {
    @JsonProperty("thread_id")
    private String threadId;

    private AgentCoreBridgeThreadCheckPoint checkpoint;
}
