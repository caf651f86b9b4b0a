/*
 * Echoes the thread id and whether it was deleted. The flag is boxed, so a reply without it leaves
 * null.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Result of deleting a bridge thread.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeThreadDeleteResult {

    private String threadId;
    private Boolean deleted;
}
