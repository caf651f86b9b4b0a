/*
 * Adds no queries of its own; each operation comes from BaseDAO, typed to interaction log rows
 * through the class returned below.
 */
package com.solberix.plugin.conversation.dao.agent;

import com.solberix.plugin.conversation.entity.agent.AgentInteractionLogEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for AgentInteractionLogEntity rows, built on the DAOSession passed in.
 */
public class AgentInteractionLogDAO extends BaseDAO<AgentInteractionLogEntity> {

    public AgentInteractionLogDAO(DAOSession session) {
        super(session);
    }

    /**
     * BaseDAO uses this class for its operations, so it must agree with the type argument.
     */
    @Override
    protected Class<AgentInteractionLogEntity> getEntityClass() {
        return AgentInteractionLogEntity.class;
    }
}
