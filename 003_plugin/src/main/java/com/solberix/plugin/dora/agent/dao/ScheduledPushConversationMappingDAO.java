/*
 * Provides persistence access for the scheduled-push conversation mapping entity. The generic base
 * DAO is bound to that entity type, and it works over the session given at construction.
 */
package com.solberix.plugin.dora.agent.dao;

import com.solberix.plugin.dora.agent.entity.ScheduledPushConversationMappingEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 定时任务 Output 与本地 conversationId 的映射 DAO。
 */
public class ScheduledPushConversationMappingDAO extends BaseDAO<ScheduledPushConversationMappingEntity> {

    public ScheduledPushConversationMappingDAO(DAOSession session) {
        // The session is handed to the base class, which uses it for all operations.
        super(session);
    }

    @Override
    protected Class<ScheduledPushConversationMappingEntity> getEntityClass() {
        return ScheduledPushConversationMappingEntity.class;
    }
}
