/*
 * Storage contract for links between agents and MCP configs, readable and removable from either
 * side, by agent id or by MCP id.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.mcp.AgentMCPRefEntity;

import java.util.List;

public interface AgentMCPRefRepo {
    List<AgentMCPRefEntity> findByAgentId(String agentId);
    List<AgentMCPRefEntity> findByMcpId(String mcpId);
    void batchSave(List<AgentMCPRefEntity> entities);
    void removeByAgentId(String agentId);
    void removeByMcpId(String mcpId);
}
