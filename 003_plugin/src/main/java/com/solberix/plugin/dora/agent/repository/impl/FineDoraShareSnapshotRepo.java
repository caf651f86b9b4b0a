/*
 * Stores and reads share snapshots by id through the conversation database accessor. findById runs
 * a query action and returns the DAO's single match or null. save runs a DML action that calls add
 * directly, with no lookup first, unlike the upsert-style save of the session repository. Errors
 * are logged with the id and rethrown as RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.share.DoraShareSnapshotDAO;
import com.solberix.plugin.dora.agent.entity.share.DoraShareSnapshotEntity;
import com.solberix.plugin.dora.agent.repository.DoraShareSnapshotRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

@AutoBind
public class FineDoraShareSnapshotRepo implements DoraShareSnapshotRepo {

    /**
     * A null id returns null without a database call; otherwise the result is the DAO's findOne on
     * the id column.
     */
    @Override
    public DoraShareSnapshotEntity findById(String id) {
        if (id == null) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context -> {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("id", id));
                        return context.getDAO(DoraShareSnapshotDAO.class).findOne(condition);
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find share snapshot by id failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Entities that are null or have no id are skipped; everything else goes straight to add.
     */
    @Override
    public void save(DoraShareSnapshotEntity entity) {
        if (entity == null || entity.getId() == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(context -> {
                        context.getDAO(DoraShareSnapshotDAO.class).add(entity);
                        return null;
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save share snapshot failed, id={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }
}
