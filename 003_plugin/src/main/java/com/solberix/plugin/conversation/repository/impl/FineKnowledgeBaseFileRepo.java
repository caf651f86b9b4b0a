/*
 * Persists knowledge-base file records, keyed by their own id and grouped by the id of the
 * knowledge base they belong to. Each call opens its own DML or query action through the shared
 * ConversationDBAccessorManager accessor, so no context is passed between calls. A null entity or
 * blank id short-circuits before any database work: writes do nothing, list reads return an empty
 * list, the single read returns null and the count returns 0. Saving is an upsert: a lookup by id
 * decides between update and add. Failures are logged together with the id involved and rethrown
 * wrapped in a RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.kb.KnowledgeBaseFileDAO;
import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseFileEntity;
import com.solberix.plugin.conversation.repository.KnowledgeBaseFileRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;

@AutoBind
public class FineKnowledgeBaseFileRepo implements KnowledgeBaseFileRepo {

    @Override
    public void save(KnowledgeBaseFileEntity entity) {
        // The id is the upsert key, so an entity without one is silently dropped rather than
        // stored under a blank key.
        if (entity == null || StringUtils.isBlank(entity.getId())) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(ctx -> {
                KnowledgeBaseFileDAO dao = ctx.getDAO(KnowledgeBaseFileDAO.class);
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", entity.getId()));
                // The lookup and the write go through the same ctx inside one callback. An
                // existing id takes the update branch and a new id takes the add branch.
                if (dao.findOne(condition) != null) {
                    dao.update(entity);
                } else {
                    dao.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            // The id fills the {} placeholder, and the trailing exception is logged as the cause.
            FineLoggerFactory.getLogger().error("Save knowledge base file failed, fileId={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) {
        if (StringUtils.isBlank(id)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(ctx -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                ctx.getDAO(KnowledgeBaseFileDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove knowledge base file failed, fileId={}", id, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByKnowledgeBaseId(String knowledgeBaseId) {
        if (StringUtils.isBlank(knowledgeBaseId)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(ctx -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("knowledgeBaseId", knowledgeBaseId));
                ctx.getDAO(KnowledgeBaseFileDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove knowledge base files failed, knowledgeBaseId={}", knowledgeBaseId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<KnowledgeBaseFileEntity> findByKnowledgeBaseId(String knowledgeBaseId) {
        if (StringUtils.isBlank(knowledgeBaseId)) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(ctx -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("knowledgeBaseId", knowledgeBaseId));
                List<KnowledgeBaseFileEntity> entities = ctx.getDAO(KnowledgeBaseFileDAO.class).find(condition);
                // A null DAO result becomes an empty list, so callers always get a list.
                // Collections.emptyList is immutable, so callers must not add to it.
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find knowledge base files failed, knowledgeBaseId={}", knowledgeBaseId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public KnowledgeBaseFileEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(ctx -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                return ctx.getDAO(KnowledgeBaseFileDAO.class).findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find knowledge base file failed, fileId={}", id, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public long countByKnowledgeBaseId(String knowledgeBaseId) {
        if (StringUtils.isBlank(knowledgeBaseId)) {
            return 0;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(ctx -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("knowledgeBaseId", knowledgeBaseId));
                return ctx.getDAO(KnowledgeBaseFileDAO.class).count(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Count knowledge base files failed, knowledgeBaseId={}", knowledgeBaseId, e);
            throw new RuntimeException(e);
        }
    }
}
