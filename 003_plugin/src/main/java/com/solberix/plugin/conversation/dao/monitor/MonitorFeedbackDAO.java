/*
 * Works on MonitorFeedbackRecordEntity, the class returned by getEntityClass, which BaseDAO uses
 * for its inherited operations. The constructor does nothing but forward the session to the
 * superclass.
 */
package com.solberix.plugin.conversation.dao.monitor;

import com.solberix.plugin.conversation.entity.monitor.MonitorFeedbackRecordEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for MonitorFeedbackRecordEntity rows, built on the DAOSession passed in.
 */
public class MonitorFeedbackDAO extends BaseDAO<MonitorFeedbackRecordEntity> {

    public MonitorFeedbackDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<MonitorFeedbackRecordEntity> getEntityClass() {
        return MonitorFeedbackRecordEntity.class;
    }
}
