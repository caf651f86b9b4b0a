/*
 * Stores skills by id: find one or many, list all, save, and remove one or by id list.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.skill.SkillEntity;

import java.util.List;

public interface SkillRepo {
    SkillEntity findById(String id);
    List<SkillEntity> findByIds(List<String> ids);
    List<SkillEntity> findAll();
    void save(SkillEntity entity);
    void remove(String id);
    void removeByIds(List<String> ids);
}
