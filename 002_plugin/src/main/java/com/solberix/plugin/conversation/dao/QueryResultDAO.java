package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.QueryResultEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for QueryResultEntity rows, built on the DAOSession passed in.
 */
public class QueryResultDAO extends BaseDAO<QueryResultEntity> {

    public QueryResultDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<QueryResultEntity> getEntityClass() {
        return QueryResultEntity.class;
    }
}
