/*
 * Ties BaseDAO to DomainQuestionEntity; the constructor passes its DAOSession to the base, and
 * getEntityClass tells the base which entity class to use.
 */
package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.DomainQuestionEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for DomainQuestionEntity rows, built on the DAOSession passed in.
 */
public class DomainQuestionDAO extends BaseDAO<DomainQuestionEntity> {

    public DomainQuestionDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<DomainQuestionEntity> getEntityClass() {
        return DomainQuestionEntity.class;
    }
}
