package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseRuleEntity;

import java.util.List;

/**
 * @description: 知识库规则数据访问接口
 */
public interface KnowledgeBaseRuleRepo {
    
    /**
     * 保存或更新知识库规则
     * 
     * @param entity 要保存的规则实体
     */
    void save(KnowledgeBaseRuleEntity entity);
    
    /**
     * 根据ID删除知识库规则
     * 
     * @param ruleId 要删除的规则的ID
     */
    void remove(String ruleId);
    
    /**
     * 获取所有知识库规则
     * 
     * @return 所有规则实体列表
     */
    List<KnowledgeBaseRuleEntity> findAll();
    
    /**
     * 根据知识库ID获取所有关联规则
     * 
     * @param knowledgeBaseId 知识库ID
     * @return 该知识库下的所有规则实体列表
     */
    List<KnowledgeBaseRuleEntity> findByKnowledgeBaseId(String knowledgeBaseId);
    
    /**
     * 统计指定知识库下的规则总数
     * 
     * @param knowledgeBaseId 知识库ID
     * @return 规则总数
     */
    long countByKnowledgeBaseId(String knowledgeBaseId);
    
    /**
     * 根据ID获取知识库规则
     * 
     * @param ruleId 规则的ID
     * @return 规则实体，未找到时返回null
     */
    KnowledgeBaseRuleEntity findById(String ruleId);
}
