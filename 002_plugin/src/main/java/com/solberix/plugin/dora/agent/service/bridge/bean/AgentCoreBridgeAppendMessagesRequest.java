/*
 * Pairs the messages to append with a free-form metadata map. Either part may be left null, and
 * unknown JSON fields are skipped when read.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Body of an append-messages call to a bridge thread.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeAppendMessagesRequest {

    private List<AgentCoreBridgeAppendMessage> messages;
    private Map<String, Object> metadata;
}
