/*
 * Provides persistence access for scheduled-push execution batch records. The base DAO is bound to
 * the batch entity and uses the supplied session.
 */
package com.solberix.plugin.dora.agent.dao;

import com.solberix.plugin.dora.agent.entity.ScheduledPushExecutionBatchEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 定时推送批次 DAO
 */
public class ScheduledPushExecutionBatchDAO extends BaseDAO<ScheduledPushExecutionBatchEntity> {

    public ScheduledPushExecutionBatchDAO(DAOSession session) {
        // Session handling is delegated entirely to the base class.
        super(session);
    }

    @Override
    protected Class<ScheduledPushExecutionBatchEntity> getEntityClass() {
        return ScheduledPushExecutionBatchEntity.class;
    }
}
