package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.BenchmarkRunEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for BenchmarkRunEntity rows, built on the DAOSession passed in.
 */
public class BenchmarkRunDAO extends BaseDAO<BenchmarkRunEntity> {

    public BenchmarkRunDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<BenchmarkRunEntity> getEntityClass() {
        return BenchmarkRunEntity.class;
    }
}
