/*
 * BaseDAO over LegacyScheduledPushExecutionTargetEntity. The target migration names this class as
 * its read side, and getEntityClass tells BaseDAO which entity type it serves.
 */
package com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class LegacyScheduledPushExecutionTargetDAO extends BaseDAO<LegacyScheduledPushExecutionTargetEntity> {
    public LegacyScheduledPushExecutionTargetDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<LegacyScheduledPushExecutionTargetEntity> getEntityClass() {
        return LegacyScheduledPushExecutionTargetEntity.class;
    }
}
