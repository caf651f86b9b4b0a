/*
 * Declares storage for tags, shaped like the tag group store but adding a batch lookup by a list
 * of ids.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.tag.AgentTagEntity;

import java.util.List;

public interface AgentTagRepo {
    List<AgentTagEntity> findAll();

    AgentTagEntity findById(String id);

    List<AgentTagEntity> findByIds(List<String> ids);

    void save(AgentTagEntity entity);

    void remove(String id);

    void replaceAll(List<AgentTagEntity> entities, List<String> deletedIds);
}
