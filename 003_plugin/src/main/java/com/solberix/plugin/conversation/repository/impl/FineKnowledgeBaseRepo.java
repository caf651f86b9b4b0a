/*
 * Stores and reads knowledge base records by id, with each call opening its own DML or query
 * action on the shared ConversationDBAccessorManager accessor. Save is an upsert: a lookup by id
 * inside the same action picks update or add. Unlike the file repository, no method checks for
 * null or blank ids before querying. Every failure is logged and rethrown wrapped in a
 * RuntimeException, and the log messages do not include the id.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.kb.KnowledgeBaseDAO;
import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseEntity;
import com.solberix.plugin.conversation.repository.KnowledgeBaseRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;

@AutoBind
public class FineKnowledgeBaseRepo implements KnowledgeBaseRepo {

    @Override
    public void save(KnowledgeBaseEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(ctx -> {
                KnowledgeBaseDAO dao = ctx.getDAO(KnowledgeBaseDAO.class);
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
            FineLoggerFactory.getLogger().error("Save knowledge base failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(ctx -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                ctx.getDAO(KnowledgeBaseDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove knowledge base failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<KnowledgeBaseEntity> findAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(ctx -> {
                List<KnowledgeBaseEntity> entities = ctx.getDAO(KnowledgeBaseDAO.class)
                        .find(new QueryConditionImpl());
                // A null DAO result is turned into an immutable empty list.
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find all knowledge bases failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public KnowledgeBaseEntity findById(String id) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(ctx -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                return ctx.getDAO(KnowledgeBaseDAO.class).findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find knowledge base by id failed", e);
            throw new RuntimeException(e);
        }
    }
}
