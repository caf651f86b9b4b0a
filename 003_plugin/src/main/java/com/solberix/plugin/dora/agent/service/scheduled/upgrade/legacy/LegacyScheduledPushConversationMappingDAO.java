/*
 * BaseDAO over LegacyScheduledPushConversationMappingEntity. The mapping migration names this
 * class as its read side, and getEntityClass tells BaseDAO which entity type it serves.
 */
package com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class LegacyScheduledPushConversationMappingDAO extends BaseDAO<LegacyScheduledPushConversationMappingEntity> {
    public LegacyScheduledPushConversationMappingDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<LegacyScheduledPushConversationMappingEntity> getEntityClass() {
        return LegacyScheduledPushConversationMappingEntity.class;
    }
}
