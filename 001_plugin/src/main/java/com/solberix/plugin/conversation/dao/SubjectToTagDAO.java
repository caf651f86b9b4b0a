package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.SubjectToTagEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for SubjectToTagEntity rows, built on the DAOSession passed in.
 */
public class SubjectToTagDAO extends BaseDAO<SubjectToTagEntity> {

    public SubjectToTagDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<SubjectToTagEntity> getEntityClass() {
        return SubjectToTagEntity.class;
    }
}
