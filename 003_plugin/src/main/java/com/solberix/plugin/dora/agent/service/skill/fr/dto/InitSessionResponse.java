/*
 * Carries both session ids and the resource type for an initialized session.
 */
package com.solberix.plugin.dora.agent.service.skill.fr.dto;

import lombok.Data;

@Data
public class InitSessionResponse {
    private String sessionId;
    private String frSessionId;
    private String resourceType;
}
