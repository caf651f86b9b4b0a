package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.entity.agent.AgentEntity;

import java.util.List;

/**
 * @description: Agent数据访问接口
 */
public interface AgentRepo {

    /**
     * 获取所有AgentEntity列表
     *
     * @return Agent实体列表
     */
    List<AgentEntity> findAll();

    /**
     * 获取所有Agent名称
     *
     * @return 所有Agent名称列表
     */
    List<String> findAllNames();

    /**
     * 根据ID获取AgentEntity
     *
     * @param agentId Agent的ID
     * @return Agent实体，未找到时返回null
     */
    AgentEntity findById(String agentId);

    /**
     * 根据ID列表获取AgentEntity列表
     *
     * @param agentIds Agent的ID列表
     * @return 符合给定ID的Agent实体列表
     */
    List<AgentEntity> findByIds(List<String> agentIds);

    /**
     * 保存或更新AgentEntity
     * <p>
     * 如果ID为null，插入新实体；否则更新已有实体
     *
     * @param entity 要保存的Agent实体
     */
    void save(AgentEntity entity);

    /**
     * 根据ID删除AgentEntity
     *
     * @param agentId 要删除的Agent的ID
     */
    void remove(String agentId);

    /**
     * 根据状态获取AgentEntity列表
     *
     * @param status 要过滤的状态
     * @return 符合给定状态的Agent实体列表
     */
    List<AgentEntity> findByStatus(String status);

    /**
     * 根据创建者获取AgentEntity列表
     *
     * @param createdBy 创建者用户ID
     * @return 由给定用户创建的Agent实体列表
     */
    List<AgentEntity> findByCreatedBy(String createdBy);

    /**
     * 根据LLM配置ID获取AgentEntity列表
     *
     * @param llmConfigId LLM配置ID
     * @return 使用给定LLM配置的Agent实体列表
     */
    List<AgentEntity> findByLLMConfigId(String llmConfigId);

    /**
     * 获取Agent总数量
     *
     * @return AgentEntity总数量
     */
    long count();
}
