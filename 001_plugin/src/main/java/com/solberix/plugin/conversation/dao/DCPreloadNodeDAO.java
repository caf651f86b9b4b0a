package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.DCPreloadNodeEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for DCPreloadNodeEntity rows, built on the DAOSession passed in.
 */
public class DCPreloadNodeDAO extends BaseDAO<DCPreloadNodeEntity> {

    public DCPreloadNodeDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<DCPreloadNodeEntity> getEntityClass() {
        return DCPreloadNodeEntity.class;
    }
}
