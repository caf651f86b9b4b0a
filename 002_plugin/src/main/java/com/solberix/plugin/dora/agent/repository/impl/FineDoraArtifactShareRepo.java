/*
 * Looks up, inserts and updates artifact share entities through the conversation database
 * accessor, each call running one DAO operation inside a query or DML action. Null input is
 * tolerated rather than rejected: a null id reads as null, and an entity without an id is ignored.
 * Database failures are logged with the id and rethrown as unchecked exceptions.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.share.DoraArtifactShareDAO;
import com.solberix.plugin.dora.agent.entity.share.DoraArtifactShareEntity;
import com.solberix.plugin.dora.agent.repository.DoraArtifactShareRepo;
import com.fr.log.FineLoggerFactory;

/**
 * Fine Dora产物分享仓库实现类
 */
@AutoBind
public class FineDoraArtifactShareRepo implements DoraArtifactShareRepo {

    @Override
    public DoraArtifactShareEntity findById(String id) {
        // Only null is short-circuited. An empty string id still goes to dao.getById.
        if (id == null) {
            return null;
        }
        
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                DoraArtifactShareDAO dao = context.getDAO(DoraArtifactShareDAO.class);
                return dao.getById(id);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find artifact share by id failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(DoraArtifactShareEntity entity) {
        // A missing entity or id makes save return silently with nothing written, so callers
        // cannot tell a skipped insert from a successful one.
        if (entity == null || entity.getId() == null) {
            return;
        }

        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DoraArtifactShareDAO dao = context.getDAO(DoraArtifactShareDAO.class);
                // save always goes through dao.add and performs no lookup first, so it only
                // inserts.
                dao.add(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save artifact share failed, id={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void update(DoraArtifactShareEntity entity) {
        // Same silent skip as save when the entity or its id is null.
        if (entity == null || entity.getId() == null) {
            return;
        }

        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DoraArtifactShareDAO dao = context.getDAO(DoraArtifactShareDAO.class);
                dao.update(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update artifact share failed, id={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }
}
