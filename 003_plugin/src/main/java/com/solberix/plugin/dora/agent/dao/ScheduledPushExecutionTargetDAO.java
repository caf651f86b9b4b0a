/*
 * Provides persistence access for scheduled-push execution target records. The base DAO is bound
 * to the target entity and uses the supplied session.
 */
package com.solberix.plugin.dora.agent.dao;

import com.solberix.plugin.dora.agent.entity.ScheduledPushExecutionTargetEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 定时推送运行时目标 DAO
 */
public class ScheduledPushExecutionTargetDAO extends BaseDAO<ScheduledPushExecutionTargetEntity> {

    public ScheduledPushExecutionTargetDAO(DAOSession session) {
        // Session handling is delegated entirely to the base class.
        super(session);
    }

    @Override
    protected Class<ScheduledPushExecutionTargetEntity> getEntityClass() {
        return ScheduledPushExecutionTargetEntity.class;
    }
}
