package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.entity.datasource.DatasourceEntity;

import java.util.List;

/**
 * @description: 数据源数据访问接口
 */
public interface DatasourceRepo {
    
    /**
     * 保存或更新数据源
     * 
     * @param entity 要保存的数据源实体
     */
    void save(DatasourceEntity entity);
    
    /**
     * 根据ID删除数据源
     * 
     * @param datasourceId 要删除的数据源的ID
     */
    void remove(String datasourceId);
    
    /**
     * 获取所有数据源
     * 
     * @return 所有数据源实体列表
     */
    List<DatasourceEntity> findAll();
    
    /**
     * 根据类型获取数据源列表
     * 
     * @param type 要过滤的数据源类型
     * @return 符合给定类型的数据源实体列表
     */
    List<DatasourceEntity> findByType(String type);
    
    /**
     * 根据ID获取数据源
     * 
     * @param datasourceId 数据源的ID
     * @return 数据源实体，未找到时返回null
     */
    DatasourceEntity findById(String datasourceId);
}
