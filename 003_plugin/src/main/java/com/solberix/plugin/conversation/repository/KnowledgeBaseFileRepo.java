package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseFileEntity;

import java.util.List;

/**
 * @description: 知识库文件数据访问接口
 */
public interface KnowledgeBaseFileRepo {
    
    /**
     * 保存或更新知识库文件
     * 
     * @param entity 要保存的知识库文件实体
     */
    void save(KnowledgeBaseFileEntity entity);
    
    /**
     * 根据ID删除知识库文件
     * 
     * @param fileId 要删除的文件的ID
     */
    void remove(String fileId);
    
    /**
     * 根据知识库ID删除所有关联文件
     * 
     * @param knowledgeBaseId 知识库ID
     */
    void removeByKnowledgeBaseId(String knowledgeBaseId);
    
    /**
     * 根据知识库ID获取所有关联文件
     * 
     * @param knowledgeBaseId 知识库ID
     * @return 该知识库下的所有文件实体列表
     */
    List<KnowledgeBaseFileEntity> findByKnowledgeBaseId(String knowledgeBaseId);
    
    /**
     * 根据ID获取知识库文件
     * 
     * @param fileId 文件的ID
     * @return 知识库文件实体，未找到时返回null
     */
    KnowledgeBaseFileEntity findById(String fileId);
    
    /**
     * 统计指定知识库下的文件总数
     * 
     * @param knowledgeBaseId 知识库ID
     * @return 文件总数
     */
    long countByKnowledgeBaseId(String knowledgeBaseId);
}
