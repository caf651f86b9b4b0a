/*
 * Binds BaseDAO to RecommendCardEntity. The constructor passes the session up, and getEntityClass
 * tells BaseDAO which entity class its generic operations act on.
 */
package com.solberix.plugin.conversation.dao.card;

import com.solberix.plugin.conversation.entity.card.RecommendCardEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for RecommendCardEntity rows, built on the DAOSession passed in.
 */
public class RecommendCardDAO extends BaseDAO<RecommendCardEntity> {

    public RecommendCardDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<RecommendCardEntity> getEntityClass() {
        return RecommendCardEntity.class;
    }
}
