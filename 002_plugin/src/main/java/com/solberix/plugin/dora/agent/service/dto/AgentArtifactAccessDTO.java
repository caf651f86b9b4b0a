/*
 * Pairs an artifact path with a session id; Lombok generates the accessors.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

@Data
public class AgentArtifactAccessDTO {

    private String path;

    private String sessionId;
}
