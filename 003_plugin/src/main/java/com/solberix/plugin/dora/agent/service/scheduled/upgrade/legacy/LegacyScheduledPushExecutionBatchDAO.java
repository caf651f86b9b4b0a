/*
 * BaseDAO over LegacyScheduledPushExecutionBatchEntity. The batch migration names this class as
 * its read side, and getEntityClass tells BaseDAO which entity type it serves.
 */
package com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class LegacyScheduledPushExecutionBatchDAO extends BaseDAO<LegacyScheduledPushExecutionBatchEntity> {
    public LegacyScheduledPushExecutionBatchDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<LegacyScheduledPushExecutionBatchEntity> getEntityClass() {
        return LegacyScheduledPushExecutionBatchEntity.class;
    }
}
