/*
 * The counts are boxed Longs that stay null when the reply omits them, so zero and absent stay
 * distinct.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Token counts of a run.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeTokenUsage {

    private Long inputTokens;
    private Long outputTokens;
    private Long totalTokens;
}
