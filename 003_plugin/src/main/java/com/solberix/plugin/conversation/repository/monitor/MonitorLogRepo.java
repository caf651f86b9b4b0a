package com.solberix.plugin.conversation.repository.monitor;

import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.fr.stable.query.condition.QueryCondition;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 监控日志存储库接口。
 * 负责监控日志的持久化操作。
 */
public interface MonitorLogRepo {

    /**
     * 保存监控日志
     * @param entity 监控日志实体
     */
    void save(MonitorLogEntity entity);

    /**
     * 更新监控日志
     * @param entity 监控日志实体
     */
    void update(MonitorLogEntity entity);

    /**
     * 根据ID查找监控日志
     * @param id 日志ID
     * @return 监控日志实体
     */
    MonitorLogEntity findById(String id);

    /**
     * 根据查询ID查找监控日志
     * @param queryId 查询ID
     * @return 监控日志实体
     */
    MonitorLogEntity findByQueryId(String queryId);

    /**
     * 根据查询ID查找全部监控日志
     * @param queryId 查询ID
     * @return 监控日志实体列表
     */
    List<MonitorLogEntity> findAllByQueryId(String queryId);

    /**
     * 查询监控日志列表（支持分页、排序、过滤）
     * @param condition 查询条件
     * @return 监控日志列表
     */
    List<MonitorLogEntity> query(QueryCondition condition);

    /**
     * 统计监控日志数量
     * @param condition 查询条件
     * @return 日志总数
     */
    long count(QueryCondition condition);

    /**
     * 统计多个agentId在监控日志表中的条数
     * @param agentIds agentId集合
     * @return key=agentId, value=使用次数
     */
    Map<String, Long> countByAgentIds(Set<String> agentIds);
}
