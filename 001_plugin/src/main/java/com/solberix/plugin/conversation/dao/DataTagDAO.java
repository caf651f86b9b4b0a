package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.DataTagEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for DataTagEntity rows, built on the DAOSession passed in.
 */
public class DataTagDAO extends BaseDAO<DataTagEntity> {

    public DataTagDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<DataTagEntity> getEntityClass() {
        return DataTagEntity.class;
    }
}
