/*
 * Ties the generic BaseDAO to SessionHistoryQueryEntity. The session goes straight to the
 * superclass, and getEntityClass returns the class BaseDAO uses for its inherited reads and
 * writes.
 */
package com.solberix.plugin.conversation.dao.history;

import com.solberix.plugin.conversation.entity.history.SessionHistoryQueryEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for SessionHistoryQueryEntity rows, built on the DAOSession passed in.
 */
public class SessionHistoryQueryDAO extends BaseDAO<SessionHistoryQueryEntity> {

    public SessionHistoryQueryDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<SessionHistoryQueryEntity> getEntityClass() {
        return SessionHistoryQueryEntity.class;
    }
}
