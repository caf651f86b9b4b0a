/*
 * Gives BaseDAO a concrete entity: the constructor hands the DAOSession to BaseDAO, and
 * getEntityClass reports SubjectWordFrequencyEntity as the class the base works with.
 */
package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.SubjectWordFrequencyEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for SubjectWordFrequencyEntity rows, built on the DAOSession passed in.
 */
public class SubjectWordFrequencyDAO extends BaseDAO<SubjectWordFrequencyEntity> {

    public SubjectWordFrequencyDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<SubjectWordFrequencyEntity> getEntityClass() {
        return SubjectWordFrequencyEntity.class;
    }
}
