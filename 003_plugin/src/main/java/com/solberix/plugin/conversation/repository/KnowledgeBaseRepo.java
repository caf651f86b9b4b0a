package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseEntity;

import java.util.List;

/**
 * @description: 知识库数据访问接口
 */
public interface KnowledgeBaseRepo {
    
    /**
     * 保存或更新知识库
     * 
     * @param entity 要保存的知识库实体
     */
    void save(KnowledgeBaseEntity entity);
    
    /**
     * 根据ID删除知识库
     * 
     * @param knowledgeBaseId 要删除的知识库的ID
     */
    void remove(String knowledgeBaseId);
    
    /**
     * 获取所有知识库
     * 
     * @return 所有知识库实体列表
     */
    List<KnowledgeBaseEntity> findAll();
    
    /**
     * 根据ID获取知识库
     * 
     * @param knowledgeBaseId 知识库的ID
     * @return 知识库实体，未找到时返回null
     */
    KnowledgeBaseEntity findById(String knowledgeBaseId);
}
