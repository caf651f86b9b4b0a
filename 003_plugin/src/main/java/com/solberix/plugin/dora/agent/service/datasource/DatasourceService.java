package com.solberix.plugin.dora.agent.service.datasource;

import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.DatasourceTableBean;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;

import java.util.List;

/**
 * 数据源管理服务接口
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
     * 保存数据源
     *
     * @param datasource 数据源对象
     */
    void saveDatasource(DatasourceBean datasource);

    /**
     * 删除数据源
     *
     * @param id 数据源ID
     */
    void removeDatasource(String id);

    /**
     * 根据ID获取数据源
     *
     * @param id 数据源ID
     * @return 数据源，不存在时返回null
     */
    DatasourceBean getDatasourceById(String id);

    /**
     * 获取分析主题的结构作为数据源表定义
     *
     * @param subjectId 分析主题ID
     * @return 表定义列表
     */
    List<DatasourceTableBean> getSubjectSchema(String subjectId);
}
