/*
 * Provides persistence access for the main scheduled-push task entity. All behaviour comes from
 * BaseDAO, typed to that entity.
 */
package com.solberix.plugin.dora.agent.dao;

import com.solberix.plugin.dora.agent.entity.ScheduledPushTaskEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 定时任务主表 DAO。
 *
 * 负责 ScheduledPushTaskEntity 的读写。
 */
public class ScheduledPushTaskDAO extends BaseDAO<ScheduledPushTaskEntity> {

    public ScheduledPushTaskDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<ScheduledPushTaskEntity> getEntityClass() {
        // Tells the generic base which entity type this DAO reads and writes.
        return ScheduledPushTaskEntity.class;
    }
}
