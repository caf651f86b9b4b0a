/*
 * Models a thread read from JSON together with its checkpoints; unknown keys are skipped so they
 * do not fail deserialization.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeThread {
    @JsonProperty("thread_id")
    private String threadId;

    /**
     * Starts empty under the no-args constructor, so JSON without checkpoints gives an empty list,
     * not null.
     */
    private List<AgentCoreBridgeThreadCheckPoint> checkpoints = new ArrayList<>();
}
