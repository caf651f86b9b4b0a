/*
 * Declares storage for tag references by agent: read for one or several agents, replace or remove
 * one agent's references, and remove references by tag ids.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.tag.AgentTagRefEntity;

import java.util.List;

public interface AgentTagRefRepo {
    List<AgentTagRefEntity> findByAgentId(String agentId);

    List<AgentTagRefEntity> findByAgentIds(List<String> agentIds);

    void replaceByAgentId(String agentId, List<AgentTagRefEntity> entities);

    void removeByAgentId(String agentId);

    void removeByTagIds(List<String> tagIds);
}
