package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.entity.agent.AgentSkillEntity;

import java.util.List;

/**
 * @description: Agent-Skill数据访问接口
 */
public interface AgentSkillRepo {
    
    /**
     * 根据Agent ID获取Agent Skill列表
     */
    List<AgentSkillEntity> findByAgentId(String agentId);

    /**
     * 根据Skill ID获取Agent Skill列表
     */
    List<AgentSkillEntity> findBySkillId(String skillId);

    /**
     * 查找只被给定Agent绑定的Skill ID列表（不被其他Agent共享）
     */
    List<String> findExclusiveSkillIds(String agentId, List<String> skillIds);

    /**
     * 根据Agent ID和Skill ID获取特定的Agent Skill
     */
    AgentSkillEntity findByAgentIdAndSkillId(String agentId, String skillId);

    /**
     * 保存Agent Skill关系
     */
    void save(AgentSkillEntity entity);

    /**
     * 批量保存Agent Skill关系
     */
    void batchSave(List<AgentSkillEntity> entities);

    /**
     * 删除特定的Agent Skill关系
     */
    void remove(String agentId, String skillId);

    /**
     * 删除Agent的特定Skill列表
     */
    void removeByAgentIdAndSkillIds(String agentId, List<String> skillIds);

    /**
     * 删除Agent的所有Skill关系
     */
    void removeByAgentId(String agentId);

    /**
     * 删除Skill到所有Agent的绑定关系（物理删除）
     */
    void removeBySkillId(String skillId);
}
