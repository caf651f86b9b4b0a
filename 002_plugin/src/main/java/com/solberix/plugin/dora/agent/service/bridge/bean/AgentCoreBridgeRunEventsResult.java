/*
 * Wraps the event list of a run reply. Unknown JSON fields are ignored, so extra fields in the
 * reply still parse.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;

/**
 * The recorded events of one run.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeRunEventsResult {

    private List<AgentCoreBridgeRunEvent> events;
}
