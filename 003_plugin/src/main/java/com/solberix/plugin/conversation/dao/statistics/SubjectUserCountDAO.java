/*
 * Specializes BaseDAO for SubjectUserCountEntity. The session is forwarded untouched, and
 * getEntityClass returns the entity class that the inherited generic operations are run against.
 */
package com.solberix.plugin.conversation.dao.statistics;

import com.solberix.plugin.conversation.entity.statistics.SubjectUserCountEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for SubjectUserCountEntity rows, built on the DAOSession passed in.
 */
public class SubjectUserCountDAO extends BaseDAO<SubjectUserCountEntity> {

    public SubjectUserCountDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<SubjectUserCountEntity> getEntityClass() {
        return SubjectUserCountEntity.class;
    }
}
