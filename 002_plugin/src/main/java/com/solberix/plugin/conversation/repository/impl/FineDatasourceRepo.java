/*
 * Implements DatasourceRepo with the same pattern as the agent repository. Each call runs one DML
 * or query action on the conversation database accessor, fetches DatasourceDAO from the context
 * and filters with equality or IN restrictions. save inserts or updates depending on whether the
 * id exists. Bulk removal and bulk lookup take a set of ids, list reads replace a null DAO result
 * with an empty list, and any exception is logged and rethrown as RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.datasource.DatasourceDAO;
import com.solberix.plugin.conversation.entity.datasource.DatasourceEntity;
import com.solberix.plugin.conversation.repository.DatasourceRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@AutoBind
public class FineDatasourceRepo implements DatasourceRepo {
    @Override
    public void save(DatasourceEntity entity) {
        try {
            // Looking up the id inside the same DML action lets one method cover both the first
            // save and later changes of a datasource.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DatasourceDAO dao = context.getDAO(DatasourceDAO.class);
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", entity.getId()));
                if (dao.findOne(condition) != null) {
                    dao.update(entity);
                } else {
                    dao.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save datasource failed", e);
            // Logged here and rethrown unchecked, keeping the original exception as the cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                // Removes every row whose id equals the argument, without reading it first.
                context.getDAO(DatasourceDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove datasource failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByIds(Set<String> ids) {
        // A null or empty set is a no-op: no action is opened, so an IN restriction with no values
        // is never issued.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new InRestriction("id", new LinkedHashSet<>(ids)));
                context.getDAO(DatasourceDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove datasources by ids failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DatasourceEntity> findAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                List<DatasourceEntity> entities = context.getDAO(DatasourceDAO.class)
                        .find(new QueryConditionImpl());
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find all datasources failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DatasourceEntity> findByType(String type) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("type", type));
                List<DatasourceEntity> entities = context.getDAO(DatasourceDAO.class).find(condition);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find datasources by type failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public DatasourceEntity findById(String id) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                // Returns null when no datasource has this id.
                return context.getDAO(DatasourceDAO.class).findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find datasource by id failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DatasourceEntity> findByIds(Set<String> ids) {
        // Null or empty input returns an empty list without running a query.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new InRestriction("id", new LinkedHashSet<>(ids)));
                List<DatasourceEntity> entities = context.getDAO(DatasourceDAO.class).find(condition);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find datasources by ids failed", e);
            throw new RuntimeException(e);
        }
    }
}
