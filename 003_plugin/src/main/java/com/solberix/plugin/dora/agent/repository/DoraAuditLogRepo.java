/*
 * Audit log storage: batch save, plus a query and a count that take the same QueryCondition, so a
 * list and its total share one filter.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.audit.DoraAuditLogEntity;
import com.fr.stable.query.condition.QueryCondition;

import java.util.List;

/**
 * Dora 审计日志仓储接口
 */
public interface DoraAuditLogRepo {

    void batchSave(List<DoraAuditLogEntity> entities);

    List<DoraAuditLogEntity> query(QueryCondition queryCondition);

    long count(QueryCondition queryCondition);
}
