/*
 * Stores and reads SkillEntity rows through the conversation database accessor, passing entities
 * through without conversion. Each method gets SkillDAO from the DAOContext inside runDMLAction
 * for writes or runQueryAction for reads, usually with an id equality or IN condition. Failures
 * are logged and rethrown as RuntimeException. Single-id methods pass the id to the query as
 * given, while list methods return early on a null or empty list.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.skill.SkillDAO;
import com.solberix.plugin.dora.agent.entity.skill.SkillEntity;
import com.solberix.plugin.dora.agent.repository.SkillRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

@AutoBind
public class FineSkillRepo implements SkillRepo {

    /**
     * Upserts by id within one DML action: it looks up the id first, then updates a stored row or
     * adds a new one. The entity must be non-null, since getId is called on it inside the action.
     */
    @Override
    public void save(SkillEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                    (DAOContext context) -> {
                        SkillDAO dao = context.getDAO(SkillDAO.class);
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("id", entity.getId()));
                        SkillEntity existing = dao.findOne(condition);
                        if (existing != null) {
                            dao.update(entity);
                        } else {
                            dao.add(entity);
                        }
                        return null;
                    }
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save skill failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the rows whose id equals the given id, with no check on the id beforehand.
     */
    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                    (DAOContext context) -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("id", id));
                        SkillDAO dao = context.getDAO(SkillDAO.class);
                        dao.remove(condition);
                        return null;
                    }
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove skill failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null or empty list is a no-op. Otherwise the ids are copied into a LinkedHashSet, which
     * removes duplicates and keeps order, for a single IN delete. Blank entries are kept as they
     * are.
     */
    @Override
    public void removeByIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                    (DAOContext context) -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new InRestriction("id", new LinkedHashSet<Object>(ids)));
                        SkillDAO dao = context.getDAO(SkillDAO.class);
                        dao.remove(condition);
                        return null;
                    }
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove skills by ids failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the DAO's findOne result directly. This is null when no row matches, the same case
     * save relies on in its existence check.
     */
    @Override
    public SkillEntity findById(String id) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    (DAOContext context) -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("id", id));
                        SkillDAO dao = context.getDAO(SkillDAO.class);
                        return dao.findOne(condition);
                    }
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find skill by id failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null or empty list returns an empty list without a query. A null DAO result is turned into
     * an empty list, so callers can always iterate over the result.
     */
    @Override
    public List<SkillEntity> findByIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    (DAOContext context) -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new InRestriction("id", new LinkedHashSet<Object>(ids)));
                        List<SkillEntity> result = context.getDAO(SkillDAO.class).find(condition);
                        return result != null ? result : Collections.<SkillEntity>emptyList();
                    }
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find skills by ids failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty QueryConditionImpl has no restriction, skip or count, so every skill row is loaded
     * in one call. A null result becomes an empty list.
     */
    @Override
    public List<SkillEntity> findAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    (DAOContext context) -> {
                        List<SkillEntity> result = context.getDAO(SkillDAO.class)
                                .find(new QueryConditionImpl());
                        return result != null ? result : Collections.<SkillEntity>emptyList();
                    }
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find all skills failed", e);
            throw new RuntimeException(e);
        }
    }
}
