/*
 * Reads, inserts, updates and deletes resource library file share entities through the
 * conversation database accessor, with one DAO operation per query or DML action. Ids and file ids
 * are checked with commons-lang3 isBlank, so null, empty and whitespace-only values all count as
 * missing. Reads and deletes treat a missing key as nothing to do, while save and update reject it
 * with IllegalArgumentException. Database errors are logged with the key and rethrown wrapped in
 * RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.share.DoraLibFileShareDAO;
import com.solberix.plugin.dora.agent.entity.share.DoraLibFileShareEntity;
import com.solberix.plugin.dora.agent.repository.DoraLibFileShareRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.third.org.apache.commons.lang3.StringUtils;

@AutoBind
public class FineDoraLibFileShareRepo implements DoraLibFileShareRepo {

    @Override
    public DoraLibFileShareEntity findById(String id) {
        // A blank id returns null without querying, so a value such as three spaces is treated the
        // same as null.
        if (StringUtils.isBlank(id)) {
            return null;
        }

        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                DoraLibFileShareDAO dao = context.getDAO(DoraLibFileShareDAO.class);
                return dao.getById(id);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find resource library file share failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(DoraLibFileShareEntity entity) {
        // Unlike the artifact share repo's silent skip, an entity with a null, empty or whitespace
        // id fails fast before any database work. The exception is thrown outside the try block,
        // so it is neither logged nor wrapped.
        if (entity == null || StringUtils.isBlank(entity.getId())) {
            throw new IllegalArgumentException("Resource library file share entity id cannot be empty");
        }

        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DoraLibFileShareDAO dao = context.getDAO(DoraLibFileShareDAO.class);
                // save always inserts through dao.add, with no existence check beforehand.
                dao.add(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save resource library file share failed, id={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void update(DoraLibFileShareEntity entity) {
        // Same precondition as save: a blank id throws IllegalArgumentException directly to the
        // caller.
        if (entity == null || StringUtils.isBlank(entity.getId())) {
            throw new IllegalArgumentException("Resource library file share entity id cannot be empty");
        }

        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DoraLibFileShareDAO dao = context.getDAO(DoraLibFileShareDAO.class);
                dao.update(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update resource library file share failed, id={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByFileId(String fileId) {
        // A blank fileId is a no-op, so no equality restriction on an empty value ever reaches
        // dao.remove.
        if (StringUtils.isBlank(fileId)) {
            return;
        }

        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DoraLibFileShareDAO dao = context.getDAO(DoraLibFileShareDAO.class);
                // Deletes every share whose fileId equals the argument, not a single row by id.
                // The condition is built by chaining addRestriction, whose return value is kept as
                // the QueryCondition.
                QueryCondition queryCondition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("fileId", fileId));
                dao.remove(queryCondition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove resource library file share failed, fileId={}", fileId, e);
            throw new RuntimeException(e);
        }
    }
}
