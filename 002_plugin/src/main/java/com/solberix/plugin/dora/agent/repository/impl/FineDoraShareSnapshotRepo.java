/*
 * Reads, inserts and updates share snapshot rows through the conversation database accessor, using
 * the same query and DML actions, null guards and log-and-wrap error handling as the session
 * repository. Unlike the session save, there is no existence check here: save always calls add and
 * update always calls update, so the caller must choose the right one. Entities without an id are
 * ignored rather than rejected.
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

    @Override
    public DoraShareSnapshotEntity findById(String id) {
        // A null id returns null without a query.
        if (id == null) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition cond = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                return context.<DoraShareSnapshotDAO>getDAO(DoraShareSnapshotDAO.class).findOne(cond);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find share snapshot by id failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(DoraShareSnapshotEntity entity) {
        // A null entity or one without an id returns silently, with no insert.
        if (entity == null || entity.getId() == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DoraShareSnapshotDAO dao = context.getDAO(DoraShareSnapshotDAO.class);
                // A plain add with no prior lookup; whether a duplicate id fails depends on the
                // DAO and the table, and any such failure is logged and rethrown.
                dao.add(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save share snapshot failed, id={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void update(DoraShareSnapshotEntity entity) {
        if (entity == null || entity.getId() == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DoraShareSnapshotDAO dao = context.getDAO(DoraShareSnapshotDAO.class);
                // Updates by the entity's own id; it does not add a row when none exists.
                dao.update(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update share snapshot failed, id={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }
}
