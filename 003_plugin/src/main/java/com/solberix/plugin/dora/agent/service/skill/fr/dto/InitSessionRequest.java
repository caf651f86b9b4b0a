/*
 * Holds an entry id and its parameter map for starting a session.
 */
package com.solberix.plugin.dora.agent.service.skill.fr.dto;

import lombok.Data;

import java.util.Map;

@Data
public class InitSessionRequest {
    private String entryId;
    private Map<String, Object> parameters;
}
