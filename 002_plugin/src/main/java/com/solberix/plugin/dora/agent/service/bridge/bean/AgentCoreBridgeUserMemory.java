/*
 * Reads a user's memory as the bridge returns it. The user and history sections stay free-form
 * maps, the facts become typed entries, and unknown fields are ignored.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * A user's memory of one agent: summary sections and facts.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeUserMemory {

    private String version;
    private String lastUpdated;
    private Map<String, Object> user;
    private Map<String, Object> history;
    private List<AgentCoreBridgeUserMemoryFact> facts;
}
