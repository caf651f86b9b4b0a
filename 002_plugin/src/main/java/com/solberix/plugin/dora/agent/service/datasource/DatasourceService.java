package com.solberix.plugin.dora.agent.service.datasource;

import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.DatasourceTableBean;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;

import java.util.List;
import java.util.Set;

/**
 * 数据源服务接口
 * 提供数据源的查询、保存、删除等操作
 */
public interface DatasourceService {

    /**
     * 获取所有数据源列表
     *
     * @return 数据源列表
     */
    List<DatasourceBean> getAllDatasources();

    /**
     * 根据类型获取数据源列表
     *
     * @param type 数据源类型
     * @return 数据源列表
     */
    List<DatasourceBean> getDatasourcesByType(DatasourceType type);

    /**
     * 保存数据源（新增或更新）
     *
     * @param datasourceBean 数据源
     */
    void saveDatasource(DatasourceBean datasourceBean);

    /**
     * 删除数据源
     *
     * @param id 数据源ID
     */
    void removeDatasource(String id);

    /**
     * 批量删除数据源
     *
     * @param ids 数据源ID集合
     */
    void removeDatasources(Set<String> ids);

    /**
     * 根据ID获取数据源
     *
     * @param id 数据源ID
     * @return 数据源
     */
    DatasourceBean getDatasourceById(String id);

    /**
     * 根据ID集合获取数据源列表
     *
     * @param ids 数据源ID集合
     * @return 数据源列表
     */
    List<DatasourceBean> getDatasourcesByIds(Set<String> ids);

    /**
     * 获取指定主题的表和字段信息
     *
     * @param subjectId 主题ID
     * @return 表和字段列表
     */
    List<DatasourceTableBean> getSubjectSchema(String subjectId);
}
