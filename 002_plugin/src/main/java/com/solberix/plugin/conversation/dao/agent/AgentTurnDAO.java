package com.solberix.plugin.conversation.dao.agent;

import com.solberix.plugin.conversation.entity.agent.AgentTurnEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for AgentTurnEntity rows, built on the DAOSession passed in.
 */
public class AgentTurnDAO extends BaseDAO<AgentTurnEntity> {

    public AgentTurnDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<AgentTurnEntity> getEntityClass() {
        return AgentTurnEntity.class;
    }
}
