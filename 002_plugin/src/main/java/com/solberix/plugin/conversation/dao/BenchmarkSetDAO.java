package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.BenchmarkSetEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for BenchmarkSetEntity rows, built on the DAOSession passed in.
 */
public class BenchmarkSetDAO extends BaseDAO<BenchmarkSetEntity> {

    public BenchmarkSetDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<BenchmarkSetEntity> getEntityClass() {
        return BenchmarkSetEntity.class;
    }
}
