/*
 * Storage contract for agent entities: listing all entities or only their names, lookup by one id
 * or a list of ids, by status, by status and agent type, by creator or by LLM config id, plus
 * count, save and removal by id.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.entity.agent.AgentEntity;

import java.util.List;

public interface AgentRepo {
    List<AgentEntity> findAll();

    List<String> findAllNames();

    AgentEntity findById(String id);

    List<AgentEntity> findByIds(List<String> ids);

    void save(AgentEntity entity);

    void remove(String id);

    List<AgentEntity> findByStatus(String status);

    List<AgentEntity> findByStatusAndType(String status, String agentType);

    List<AgentEntity> findByCreatedBy(String createdBy);

    List<AgentEntity> findByLLMConfigId(String id);

    long count();
}
