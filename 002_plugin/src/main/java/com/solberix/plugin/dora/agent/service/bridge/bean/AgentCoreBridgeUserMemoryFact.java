/*
 * One entry of a user's memory. Confidence and readonly are boxed, so they stay null when absent,
 * and createdAt keeps the reply's raw string.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * One remembered fact.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeUserMemoryFact {

    private String id;
    private String content;
    private String category;
    private Double confidence;
    private String createdAt;
    private String source;
    private String sourceError;
    private Boolean readonly;
}
