/*
 * Declares no queries of its own; every operation comes from BaseDAO, typed to benchmark queries
 * through the class returned below.
 */
package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.BenchmarkQueryEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for BenchmarkQueryEntity rows, built on the DAOSession passed in.
 */
public class BenchmarkQueryDAO extends BaseDAO<BenchmarkQueryEntity> {

    public BenchmarkQueryDAO(DAOSession session) {
        super(session);
    }

    /**
     * BaseDAO works with the class returned here, so it must match the generic type argument.
     */
    @Override
    protected Class<BenchmarkQueryEntity> getEntityClass() {
        return BenchmarkQueryEntity.class;
    }
}
