/*
 * Adds nothing to BaseDAO beyond its entity type. The constructor hands the session up, and
 * getEntityClass returns MonitorQueryRecordEntity for the generic operations to act on.
 */
package com.solberix.plugin.conversation.dao.monitor;

import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for MonitorQueryRecordEntity rows, built on the DAOSession passed in.
 */
public class MonitorQueryRecordDAO extends BaseDAO<MonitorQueryRecordEntity> {

    public MonitorQueryRecordDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<MonitorQueryRecordEntity> getEntityClass() {
        return MonitorQueryRecordEntity.class;
    }
}
