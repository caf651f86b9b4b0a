/*
 * Gives BaseDAO its entity type for read-status rows. The constructor only forwards the session,
 * and getEntityClass returns SessionHistoryReadStatusEntity, so the inherited methods act on that
 * mapped table.
 */
package com.solberix.plugin.conversation.dao.history;

import com.solberix.plugin.conversation.entity.history.SessionHistoryReadStatusEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for SessionHistoryReadStatusEntity rows, built on the DAOSession passed in.
 */
public class SessionHistoryReadStatusDAO extends BaseDAO<SessionHistoryReadStatusEntity> {

    public SessionHistoryReadStatusDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<SessionHistoryReadStatusEntity> getEntityClass() {
        return SessionHistoryReadStatusEntity.class;
    }
}
