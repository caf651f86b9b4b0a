package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.TrendingEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for TrendingEntity rows, built on the DAOSession passed in.
 */
public class TrendingDAO extends BaseDAO<TrendingEntity> {

    public TrendingDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<TrendingEntity> getEntityClass() {
        return TrendingEntity.class;
    }
}
