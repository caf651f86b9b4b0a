package com.solberix.plugin.conversation.dao.agent;

import com.solberix.plugin.conversation.entity.agent.AgentEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for AgentEntity rows, built on the DAOSession passed in.
 */
public class AgentDAO extends BaseDAO<AgentEntity> {

    public AgentDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<AgentEntity> getEntityClass() {
        return AgentEntity.class;
    }
}
