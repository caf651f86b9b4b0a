/*
 * Declares storage for tag groups: list all, look up by id, save, remove, and a bulk replaceAll
 * that takes entities plus ids to delete.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.tag.AgentTagGroupEntity;

import java.util.List;

public interface AgentTagGroupRepo {
    List<AgentTagGroupEntity> findAll();

    AgentTagGroupEntity findById(String id);

    void save(AgentTagGroupEntity entity);

    void remove(String id);

    void replaceAll(List<AgentTagGroupEntity> entities, List<String> deletedIds);
}
