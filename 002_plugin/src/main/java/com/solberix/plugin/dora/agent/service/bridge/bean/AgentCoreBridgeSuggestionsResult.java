/*
 * Reads the suggestion list of a reply. Unknown fields are skipped, and a missing list stays null,
 * not empty.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

/**
 * Follow-up questions suggested for a thread.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeSuggestionsResult {

    private List<String> suggestions;
}
