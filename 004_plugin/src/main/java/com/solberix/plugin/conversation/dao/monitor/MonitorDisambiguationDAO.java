/*
 * A BaseDAO bound to MonitorDisambiguationRecordEntity; the class returned by getEntityClass tells
 * the base class which entity type its operations work on.
 */
package com.solberix.plugin.conversation.dao.monitor;

import com.solberix.plugin.conversation.entity.monitor.MonitorDisambiguationRecordEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for MonitorDisambiguationRecordEntity rows, built on the DAOSession passed in.
 */
public class MonitorDisambiguationDAO extends BaseDAO<MonitorDisambiguationRecordEntity> {

    public MonitorDisambiguationDAO(DAOSession session) {
        super(session);
    }

    /**
     * Must match the generic parameter so the base class queries the right table.
     */
    @Override
    protected Class<MonitorDisambiguationRecordEntity> getEntityClass() {
        return MonitorDisambiguationRecordEntity.class;
    }
}
