/*
 * Stores LLM configs by id: list all, find one, save and remove.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.llm.LLMConfigEntity;

import java.util.List;

public interface LLMConfigRepo {
    List<LLMConfigEntity> findAll();
    LLMConfigEntity findById(String id);
    void save(LLMConfigEntity entity);
    void remove(String id);
}
