/*
 * Reads and writes OpenClawSessionMappingEntity rows that tie an external user, channel and
 * session key to a published agent, working on entities directly with no bean conversion. Lookups
 * run in runQueryAction with equality restrictions that must all hold, and save performs an
 * id-based upsert in runDMLAction. Each method logs a failure with its key fields and rethrows it
 * wrapped in RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.session.OpenClawSessionMappingDAO;
import com.solberix.plugin.dora.agent.entity.session.OpenClawSessionMappingEntity;
import com.solberix.plugin.dora.agent.repository.OpenClawSessionMappingRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.List;

/**
 * OpenClaw 外部会话映射仓库
 */
@AutoBind
public class FineOpenClawSessionMappingRepo implements OpenClawSessionMappingRepo {

    /**
     * Finds the mapping matching all four fields together; the same session key on another channel
     * or agent is a different mapping. When nothing matches, the result is whatever findOne
     * returns.
     */
    @Override
    public OpenClawSessionMappingEntity findByExternalKey(String externalUserId, String channelType, String externalSessionKey, String publishedAgentId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(dao -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("externalUserId", externalUserId))
                        .addRestriction(new EqRestriction("channelType", channelType))
                        .addRestriction(new EqRestriction("externalSessionKey", externalSessionKey))
                        .addRestriction(new EqRestriction("publishedAgentId", publishedAgentId));
                OpenClawSessionMappingDAO openClawSessionMappingDAO = dao.getDAO(OpenClawSessionMappingDAO.class);
                return openClawSessionMappingDAO.findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find openclaw session mapping failed, externalUserId={}, channelType={}, publishedAgentId={}",
                    externalUserId, channelType, publishedAgentId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists the mappings of one external user on one channel; publishedAgentId narrows the list to
     * one agent only when it is non-null.
     */
    @Override
    public List<OpenClawSessionMappingEntity> listByExternalUser(String externalUserId, String channelType,
                                                                 String publishedAgentId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(dao -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("externalUserId", externalUserId))
                        .addRestriction(new EqRestriction("channelType", channelType));
                // A null agent id adds no restriction, so mappings for every agent come back; an
                // empty string is still applied as an equality filter.
                if (publishedAgentId != null) {
                    condition.addRestriction(new EqRestriction("publishedAgentId", publishedAgentId));
                }
                OpenClawSessionMappingDAO openClawSessionMappingDAO = dao.getDAO(OpenClawSessionMappingDAO.class);
                return openClawSessionMappingDAO.find(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("List openclaw session mappings failed, externalUserId={}, channelType={}, publishedAgentId={}",
                    externalUserId, channelType, publishedAgentId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Upserts the entity as given: a row with the same id is updated, otherwise the entity is
     * added. A null entity or null id returns without any database access.
     */
    @Override
    public void save(OpenClawSessionMappingEntity entity) {
        if (entity == null || entity.getId() == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(dao -> {
                OpenClawSessionMappingDAO openClawSessionMappingDAO = dao.getDAO(OpenClawSessionMappingDAO.class);
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", entity.getId()));
                // The existence check and the write run within the same DML action.
                if (openClawSessionMappingDAO.findOne(condition) != null) {
                    openClawSessionMappingDAO.update(entity);
                } else {
                    openClawSessionMappingDAO.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save openclaw session mapping failed, id={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }
}
