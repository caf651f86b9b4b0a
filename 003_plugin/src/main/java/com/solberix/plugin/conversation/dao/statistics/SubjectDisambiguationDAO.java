/*
 * Connects BaseDAO to SubjectDisambiguationEntity. The constructor passes the session unchanged to
 * the superclass, and getEntityClass names the entity class whose rows the inherited methods read
 * and write.
 */
package com.solberix.plugin.conversation.dao.statistics;

import com.solberix.plugin.conversation.entity.statistics.SubjectDisambiguationEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for SubjectDisambiguationEntity rows, built on the DAOSession passed in.
 */
public class SubjectDisambiguationDAO extends BaseDAO<SubjectDisambiguationEntity> {

    public SubjectDisambiguationDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<SubjectDisambiguationEntity> getEntityClass() {
        return SubjectDisambiguationEntity.class;
    }
}
