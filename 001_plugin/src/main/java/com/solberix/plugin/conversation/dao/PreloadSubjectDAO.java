/*
 * Ties BaseDAO to PreloadSubjectEntity; the constructor passes its DAOSession to the base, and
 * getEntityClass tells the base which entity class to use.
 */
package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.PreloadSubjectEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for PreloadSubjectEntity rows, built on the DAOSession passed in.
 */
public class PreloadSubjectDAO extends BaseDAO<PreloadSubjectEntity> {

    public PreloadSubjectDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<PreloadSubjectEntity> getEntityClass() {
        return PreloadSubjectEntity.class;
    }
}
