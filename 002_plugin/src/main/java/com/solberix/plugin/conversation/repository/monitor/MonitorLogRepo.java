/*
 * Declares storage operations for monitor log entities: single-row writes and lookups,
 * condition-based queries and projections, and per-agent row counts.
 */
package com.solberix.plugin.conversation.repository.monitor;

import com.solberix.plugin.conversation.bean.monitor.MonitorOverviewLogBean;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.fr.stable.query.condition.QueryCondition;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MonitorLogRepo {

    void save(MonitorLogEntity entity);

    void update(MonitorLogEntity entity);

    MonitorLogEntity findById(String id);

    MonitorLogEntity findByQueryId(String queryId);

    List<MonitorLogEntity> findAllByQueryId(String queryId);

    List<MonitorLogEntity> query(QueryCondition condition);

    List<MonitorOverviewLogBean> queryOverviewLogs(QueryCondition condition);

    List<String> queryAgentIds(QueryCondition condition);

    long count(QueryCondition condition);

    /**
     * In FineMonitorLogRepo this skips null or empty ids, fills agents without rows with 0, and
     * may serve counts from a cache.
     */
    Map<String, Long> countByAgentIds(Set<String> agentIds);
}
