/*
 * Binds BaseDAO to SessionHistoryEntity; getEntityClass tells the inherited operations which
 * mapped class to query, and they run on the DAOSession handed to the constructor.
 */
package com.solberix.plugin.conversation.dao.history;

import com.solberix.plugin.conversation.entity.history.SessionHistoryEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for SessionHistoryEntity rows, built on the DAOSession passed in.
 */
public class SessionHistoryDAO extends BaseDAO<SessionHistoryEntity> {

    public SessionHistoryDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<SessionHistoryEntity> getEntityClass() {
        return SessionHistoryEntity.class;
    }
}
