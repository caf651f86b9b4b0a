/*
 * Stores and reads DC preload node rows through the conversation DB accessor, addressing each row
 * by its nodeId rather than its primary id. Reads run inside query actions and writes inside DML
 * actions. save upserts node by node under a per-nodeId lock, looking up the existing row first so
 * that an update reuses that row's primary id. Every failure is logged and rethrown wrapped in a
 * RuntimeException, so callers never see checked exceptions.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.dc.DCPreloadNodeBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.DCPreloadNodeDAO;
import com.solberix.plugin.conversation.entity.DCPreloadNodeEntity;
import com.solberix.plugin.conversation.repository.DCPreloadNodeRepo;
import com.solberix.plugin.conversation.util.LockUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class FineDCPreloadNodeRepo implements DCPreloadNodeRepo {


    @Override
    public List<DCPreloadNodeBean> getAll() {
        List<DCPreloadNodeEntity> entities;
        try {
            // An empty QueryConditionImpl carries no restriction, so every stored row is loaded
            // and converted to a bean.
            entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> daoContext.getDAO(DCPreloadNodeDAO.class).find(new QueryConditionImpl()));
            return entities.stream().map(DCPreloadNodeBean::fromEntity).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get DC preload node error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public DCPreloadNodeBean get(String id) {
        // getEntity returns whatever findOne yields, which save treats as null when no row has
        // that nodeId, and that value goes straight to fromEntity.
        return DCPreloadNodeBean.fromEntity(getEntity(id));
    }

    private DCPreloadNodeEntity getEntity(String id) {
        DCPreloadNodeEntity entity;
        try {
            QueryConditionImpl query = new QueryConditionImpl();
            // Matches on the nodeId column, not the primary id, so callers pass node ids here.
            query.addRestriction(new EqRestriction("nodeId", id));
            entity = ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> daoContext.getDAO(DCPreloadNodeDAO.class).findOne(query));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get DC preload node error:", e);
            throw new RuntimeException(e);
        }
        return entity;
    }

    @Override
    public void save(List<DCPreloadNodeBean> nodeBeans) {
        // Each bean is written in its own DML action, so an exception ends the loop with the nodes
        // before it already written and the nodes after it skipped.
        for (DCPreloadNodeBean nodeBean : nodeBeans) {
            DCPreloadNodeEntity entity = DCPreloadNodeBean.toEntity(nodeBean);
            try {
                // The lock is keyed by nodeId and held across the lookup and the write, so the
                // exists check and the following insert or update for that node run under it
                // together; the finally block releases it even when the write throws.
                LockUtil.lock(entity.getNodeId());
                DCPreloadNodeEntity existNode = getEntity(entity.getNodeId());
                if (existNode != null) {
                    // Copying the stored primary id onto the entity built from the bean makes
                    // update address the existing row, so a bean for node N whose row has id X is
                    // written back under id X.
                    entity.setId(existNode.getId());
                    ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                        daoContext.getDAO(DCPreloadNodeDAO.class).update(entity);
                        return null;
                    });
                } else {
                    ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                        daoContext.getDAO(DCPreloadNodeDAO.class).add(entity);
                        return null;
                    });
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Get DC preload node error:", e);
                throw new RuntimeException(e);
            } finally {
                LockUtil.unlock(nodeBean.getNodeId());
            }
        }
    }

    @Override
    public boolean exist(Set<String> ids) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
                QueryConditionImpl query = new QueryConditionImpl();
                query.addRestriction(new InRestriction("nodeId", ids));
                // Returns true as soon as findOne yields a row for any one of the given node ids;
                // it does not check that every id is present.
                DCPreloadNodeEntity nodeEntity = daoContext.getDAO(DCPreloadNodeDAO.class).findOne(query);
                return nodeEntity != null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Check DC preload node exist error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                QueryConditionImpl query = new QueryConditionImpl();
                query.addRestriction(new EqRestriction("nodeId", id));
                // Deletes by nodeId, not by primary id.
                daoContext.getDAO(DCPreloadNodeDAO.class).remove(query);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete DC preload node error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(Set<String> ids) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                QueryConditionImpl query = new QueryConditionImpl();
                // All rows whose nodeId is in ids are removed by a single remove call in one DML
                // action.
                query.addRestriction(new InRestriction("nodeId", ids));
                daoContext.getDAO(DCPreloadNodeDAO.class).remove(query);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete DC preload node error:", e);
            throw new RuntimeException(e);
        }
    }
}
