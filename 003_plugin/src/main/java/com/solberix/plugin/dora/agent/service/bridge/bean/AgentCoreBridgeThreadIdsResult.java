/*
 * Carries a JSON result whose thread_ids array becomes a list of thread id strings; Lombok
 * supplies accessors and constructors, and any other keys are skipped on decoding.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeThreadIdsResult {
    @JsonProperty("thread_ids")
    private List<String> threadIds;
}
