/*
 * Writes and reads Dora audit log entities through DoraAuditLogDAO. batchSave inserts the non-null
 * entries inside one DML callback, while query and count pass the caller's QueryCondition straight
 * to the DAO. An empty query result becomes an immutable empty list and a null count becomes 0.
 * Failures are logged and rethrown as RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.audit.DoraAuditLogDAO;
import com.solberix.plugin.dora.agent.entity.audit.DoraAuditLogEntity;
import com.solberix.plugin.dora.agent.repository.DoraAuditLogRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@AutoBind
public class FineDoraAuditLogRepo implements DoraAuditLogRepo {

    @Override
    public void batchSave(List<DoraAuditLogEntity> entities) {
        // CollectionUtils.isEmpty covers both a null list and an empty one, so neither opens an
        // accessor action.
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }
        // Null elements are filtered out. For example, [e1, null, e2] leads to two adds, and an
        // all-null list is caught by the second emptiness check.
        List<DoraAuditLogEntity> safeEntities = entities.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(safeEntities)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DoraAuditLogDAO dao = context.getDAO(DoraAuditLogDAO.class);
                for (DoraAuditLogEntity entity : safeEntities) {
                    // These are plain inserts with no existence check, so saving the same entity
                    // twice stores it twice.
                    dao.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Batch save Dora audit logs failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DoraAuditLogEntity> query(QueryCondition condition) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                List<DoraAuditLogEntity> entities = context.getDAO(DoraAuditLogDAO.class).find(condition);
                // Both null and empty DAO results become the shared immutable empty list.
                return CollectionUtils.isEmpty(entities) ? Collections.emptyList() : entities;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Query Dora audit logs failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public long count(QueryCondition condition) {
        try {
            Long result = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context ->
                    context.getDAO(DoraAuditLogDAO.class).count(condition));
            // The null guard comes before unboxing into the primitive long, which would otherwise
            // throw a NullPointerException.
            return result == null ? 0L : result;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Count Dora audit logs failed", e);
            throw new RuntimeException(e);
        }
    }
}
