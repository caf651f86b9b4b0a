/*
 * Adds no queries of its own; BaseDAO supplies every operation, and the constructor passes the
 * session straight to it.
 */
package com.solberix.plugin.conversation.dao.agent;

import com.solberix.plugin.conversation.entity.agent.AgentFavoriteEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for AgentFavoriteEntity rows, built on the DAOSession passed in.
 */
public class AgentFavoriteDAO extends BaseDAO<AgentFavoriteEntity> {

    public AgentFavoriteDAO(DAOSession session) {
        super(session);
    }

    /**
     * The class BaseDAO operates on, which must match the generic type argument.
     */
    @Override
    protected Class<AgentFavoriteEntity> getEntityClass() {
        return AgentFavoriteEntity.class;
    }
}
