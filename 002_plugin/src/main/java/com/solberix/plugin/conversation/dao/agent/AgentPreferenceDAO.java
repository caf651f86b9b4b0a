/*
 * Adds no queries; every operation is inherited from BaseDAO, and the constructor simply hands the
 * session to the base class.
 */
package com.solberix.plugin.conversation.dao.agent;

import com.solberix.plugin.conversation.entity.agent.AgentPreferenceEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for AgentPreferenceEntity rows, built on the DAOSession passed in.
 */
public class AgentPreferenceDAO extends BaseDAO<AgentPreferenceEntity> {

    public AgentPreferenceDAO(DAOSession session) {
        super(session);
    }

    /**
     * The entity class BaseDAO works with; it must agree with the type argument.
     */
    @Override
    protected Class<AgentPreferenceEntity> getEntityClass() {
        return AgentPreferenceEntity.class;
    }
}
