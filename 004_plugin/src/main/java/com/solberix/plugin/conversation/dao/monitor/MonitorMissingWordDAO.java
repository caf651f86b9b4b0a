/*
 * A BaseDAO bound to MonitorMissingWordRecordEntity; the class returned by getEntityClass tells
 * the base class which entity type its operations work on.
 */
package com.solberix.plugin.conversation.dao.monitor;

import com.solberix.plugin.conversation.entity.monitor.MonitorMissingWordRecordEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for MonitorMissingWordRecordEntity rows, built on the DAOSession passed in.
 */
public class MonitorMissingWordDAO extends BaseDAO<MonitorMissingWordRecordEntity> {

    public MonitorMissingWordDAO(DAOSession session) {
        super(session);
    }

    /**
     * Must match the generic parameter so the base class queries the right table.
     */
    @Override
    protected Class<MonitorMissingWordRecordEntity> getEntityClass() {
        return MonitorMissingWordRecordEntity.class;
    }
}
