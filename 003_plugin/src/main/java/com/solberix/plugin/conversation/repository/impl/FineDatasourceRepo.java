/*
 * Persists and reads datasource entities through the conversation DB accessor; rows are keyed by
 * their id column and can be filtered by type. Saving looks the id up and then updates or adds
 * inside a single runDMLAction call, while reads run in runQueryAction. The list reads turn a null
 * DAO result into an empty list, but findById passes findOne's result through unchanged. Each
 * failure is logged and rethrown as a RuntimeException.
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

import java.util.Collections;
import java.util.List;

@AutoBind
public class FineDatasourceRepo implements DatasourceRepo {

    @Override
    public void save(DatasourceEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DatasourceDAO dao = context.getDAO(DatasourceDAO.class);
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", entity.getId()));
                // Existence is checked with findOne on id inside the same DML action as the write,
                // so update is used only for an id that is already stored and add is used
                // otherwise.
                DatasourceEntity exist = dao.findOne(condition);
                if (exist != null) {
                    dao.update(entity);
                } else {
                    dao.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save datasource failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                // Removal goes through a condition on id, so an unknown id matches no rows.
                context.getDAO(DatasourceDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove datasource failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DatasourceEntity> findAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                List<DatasourceEntity> entities = context.getDAO(DatasourceDAO.class)
                        .find(new QueryConditionImpl());
                // Callers get an empty list rather than null when the DAO returns null.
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
                List<DatasourceEntity> entities = context.getDAO(DatasourceDAO.class)
                        .find(condition);
                // Applies the same null-to-empty rule as findAll.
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
                // findOne's result is returned as it is, so a missing id can come back as null
                // rather than as an empty value.
                return context.getDAO(DatasourceDAO.class).findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find datasource by id failed", e);
            throw new RuntimeException(e);
        }
    }

}
