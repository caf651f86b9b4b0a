/*
 * Jackson-bound result of clearing user memory: counts of cleared agents and facts, plus a
 * lastUpdated string. Unknown fields are ignored.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeUserMemoryClearResult {

    private Integer clearedAgentCount;

    private Integer clearedFactCount;

    private String lastUpdated;
}
