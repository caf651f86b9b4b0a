/*
 * Persists and reads SQL execution log rows grouped by queryId, through QuerySqlLogDAO inside the
 * conversation database accessor. batchSave converts each bean to an entity with a fresh random id
 * and adds it, findByQueryId returns one query's rows oldest first, and deleteByQueryId removes
 * them. Save and find log and rethrow failures wrapped in RuntimeException; delete only logs them.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.bean.log.QuerySqlLogBean;
import com.solberix.plugin.dora.agent.dao.monitor.QuerySqlLogDAO;
import com.solberix.plugin.dora.agent.entity.monitor.QuerySqlLogEntity;
import com.solberix.plugin.dora.agent.repository.QuerySqlLogRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineQuerySqlLogRepo implements QuerySqlLogRepo {

    /**
     * Inserts every bean in one DML action with no update path, so saving the same bean twice
     * creates two rows. Null or empty input is a no-op.
     */
    @Override
    public void batchSave(List<QuerySqlLogBean> beans) {
        if (beans == null || beans.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(dao -> {
                QuerySqlLogDAO logDAO = dao.getDAO(QuerySqlLogDAO.class);
                for (QuerySqlLogBean bean : beans) {
                    // The random UUID set next replaces any id toEntity produced, so callers
                    // cannot choose the row id.
                    QuerySqlLogEntity entity = bean.toEntity();
                    // 生成ID
                    entity.setId(UUID.randomUUID().toString());
                    logDAO.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Batch save query sql log failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null queryId returns an empty list without querying; otherwise rows come back in ascending
     * createdAt order converted with fromEntity, and a null DAO result also becomes an empty list.
     */
    @Override
    public List<QuerySqlLogBean> findByQueryId(String queryId) {
        if (queryId == null) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(dao -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("queryId", queryId))
                        .addSort("createdAt", false); // 按时间正序

                List<QuerySqlLogEntity> entities = dao.getDAO(QuerySqlLogDAO.class).find(condition);
                if (entities != null) {
                    return entities.stream()
                            .map(QuerySqlLogBean::fromEntity)
                            .collect(Collectors.toList());
                }
                return Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find query sql log failed, queryId={}", queryId, e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Removes every log row for the queryId; a null queryId returns at once. Failures are logged
     * but not rethrown, so the caller returns normally whether or not the delete succeeded.
     */
    @Override
    public void deleteByQueryId(String queryId) {
        if (queryId == null) return;
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(dao -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("queryId", queryId));
                dao.getDAO(QuerySqlLogDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete query sql log failed, queryId={}", queryId, e);
        }
    }
}
