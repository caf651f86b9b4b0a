package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

/**
 * Lists the current user's sessions with one agent; a blank agentId lists none.
 */
@Data
public class SessionListRequest {
    private String agentId;
}
