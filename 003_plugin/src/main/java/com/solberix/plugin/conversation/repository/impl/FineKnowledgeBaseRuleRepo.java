/*
 * Stores and reads knowledge base rule records, looked up by their own id or by the knowledge base
 * id they belong to. Each call opens its own DML or query action on the shared
 * ConversationDBAccessorManager accessor. Save is an upsert decided by a lookup on the entity's id
 * inside the same action. Ids are passed to the restrictions exactly as given, with no blank
 * check. Failures are logged without the id and rethrown wrapped in a RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.kb.KnowledgeBaseRuleDAO;
import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseRuleEntity;
import com.solberix.plugin.conversation.repository.KnowledgeBaseRuleRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;

@AutoBind
public class FineKnowledgeBaseRuleRepo implements KnowledgeBaseRuleRepo {

    @Override
    public void save(KnowledgeBaseRuleEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(ctx -> {
                KnowledgeBaseRuleDAO dao = ctx.getDAO(KnowledgeBaseRuleDAO.class);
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
            FineLoggerFactory.getLogger().error("Save business rule failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(ctx -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                ctx.getDAO(KnowledgeBaseRuleDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove business rule failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<KnowledgeBaseRuleEntity> findAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(ctx -> {
                List<KnowledgeBaseRuleEntity> entities = ctx.getDAO(KnowledgeBaseRuleDAO.class)
                        .find(new QueryConditionImpl());
                // A null DAO result becomes an immutable empty list, so callers never get null.
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find all business rules failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<KnowledgeBaseRuleEntity> findByKnowledgeBaseId(String knowledgeBaseId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(ctx -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("knowledgeBaseId", knowledgeBaseId));
                List<KnowledgeBaseRuleEntity> entities = ctx.getDAO(KnowledgeBaseRuleDAO.class).find(condition);
                // The same null-to-empty-list rule as findAll applies here.
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find business rules by knowledgeBaseId failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public long countByKnowledgeBaseId(String knowledgeBaseId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(ctx -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("knowledgeBaseId", knowledgeBaseId));
                return ctx.getDAO(KnowledgeBaseRuleDAO.class).count(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Count business rules by knowledgeBaseId failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public KnowledgeBaseRuleEntity findById(String id) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(ctx -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                return ctx.getDAO(KnowledgeBaseRuleDAO.class).findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find business rule by id failed", e);
            throw new RuntimeException(e);
        }
    }
}
