package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.agent.bean.enums.AgentType;

import lombok.Data;

/**
 * A missing agentType creates a WRAPPED agent.
 */
@Data
public class CreateAgentRequest {
    private AgentType agentType;
}
