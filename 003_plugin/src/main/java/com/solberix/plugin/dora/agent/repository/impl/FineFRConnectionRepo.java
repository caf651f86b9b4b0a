/*
 * Manages stored FR connection records through the conversation database accessor. save upserts by
 * id, the three lookups read by id, by name or with no filter, and deleteById removes by id.
 * Single-row lookups wrap the DAO result in Optional and the list lookup maps a null result to an
 * empty list, so callers never receive null. Each call runs its own query or DML action, and any
 * failure is logged with its key and rethrown as RuntimeException. Only save guards its argument
 * against null; the other methods pass their key straight into the condition.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.fr.FRConnectionDAO;
import com.solberix.plugin.dora.agent.entity.fr.FRConnectionEntity;
import com.solberix.plugin.dora.agent.repository.FRConnectionRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

@AutoBind
public class FineFRConnectionRepo implements FRConnectionRepo {

    /**
     * The existence check and the add or update share one DML action, so a second save with the
     * same id updates the row instead of adding another. Example: save with id "c1" on an empty
     * table calls add, and repeating it calls update.
     */
    @Override
    public void save(FRConnectionEntity entity) {
        if (entity == null || entity.getId() == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                FRConnectionDAO dao = context.getDAO(FRConnectionDAO.class);
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", entity.getId()));
                if (dao.findOne(cond) != null) {
                    dao.update(entity);
                } else {
                    dao.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save FR connection failed, id={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Optional.ofNullable turns a missing row into Optional.empty(), so an absent id is reported
     * as a value rather than an error.
     */
    @Override
    public Optional<FRConnectionEntity> findById(String id) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                FRConnectionDAO dao = context.getDAO(FRConnectionDAO.class);
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                return Optional.ofNullable(dao.findOne(cond));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find FR connection by id failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<FRConnectionEntity> findAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                FRConnectionDAO dao = context.getDAO(FRConnectionDAO.class);
                // A condition with no restrictions matches every row, which is how findAll lists
                // the whole table.
                QueryCondition all = new QueryConditionImpl();
                List<FRConnectionEntity> hits = dao.find(all);
                return hits != null ? hits : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("List FR connections failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses findOne on the name column; if several rows share a name, which one is returned is left
     * to the DAO.
     */
    @Override
    public Optional<FRConnectionEntity> findByName(String name) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                FRConnectionDAO dao = context.getDAO(FRConnectionDAO.class);
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("name", name));
                return Optional.ofNullable(dao.findOne(cond));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find FR connection by name failed, name={}", name, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes by a condition on id in its own DML action, separate from any earlier lookup.
     */
    @Override
    public void deleteById(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                FRConnectionDAO dao = context.getDAO(FRConnectionDAO.class);
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                dao.remove(cond);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete FR connection failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }
}
