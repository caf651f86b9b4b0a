/*
 * Gives BaseDAO the entity class it works on, so its inherited operations read and write
 * fine_ai_agent_session rows through the DAOSession passed to the constructor.
 */
package com.solberix.plugin.conversation.dao.agent;

import com.solberix.plugin.conversation.entity.agent.AgentSessionEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for AgentSessionEntity rows, built on the DAOSession passed in.
 */
public class AgentSessionDAO extends BaseDAO<AgentSessionEntity> {

    public AgentSessionDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<AgentSessionEntity> getEntityClass() {
        return AgentSessionEntity.class;
    }
}
