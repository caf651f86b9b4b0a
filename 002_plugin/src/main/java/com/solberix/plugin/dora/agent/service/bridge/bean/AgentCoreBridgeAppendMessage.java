/*
 * Carries one message for an append call. The builder builds it to send, the no-arg constructor
 * lets Jackson read it, and unknown JSON fields are skipped.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * One message appended to a bridge thread.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeAppendMessage {

    private String type;
    private String id;
    private String content;
    private Map<String, Object> additionalKwargs;
}
