package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.ParameterEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for ParameterEntity rows, built on the DAOSession passed in.
 */
public class ParameterDAO extends BaseDAO<ParameterEntity> {

    public ParameterDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<ParameterEntity> getEntityClass() {
        return ParameterEntity.class;
    }
}
