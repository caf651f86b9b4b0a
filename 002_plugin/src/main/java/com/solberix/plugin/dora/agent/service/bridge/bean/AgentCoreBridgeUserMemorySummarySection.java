/*
 * Holds one summary text. The builder or the all-args constructor builds it to send, and the
 * no-arg constructor lets Jackson read it.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One summary section of a user's memory.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeUserMemorySummarySection {

    private String summary;
}
