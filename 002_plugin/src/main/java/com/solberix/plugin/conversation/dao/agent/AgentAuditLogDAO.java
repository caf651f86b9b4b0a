/*
 * Adds no queries of its own; everything comes from BaseDAO, and the session given to the
 * constructor goes straight to the base class.
 */
package com.solberix.plugin.conversation.dao.agent;

import com.solberix.plugin.conversation.entity.agent.AgentAuditLogEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for AgentAuditLogEntity rows, built on the DAOSession passed in.
 */
public class AgentAuditLogDAO extends BaseDAO<AgentAuditLogEntity> {

    public AgentAuditLogDAO(DAOSession session) {
        super(session);
    }

    /**
     * Tells BaseDAO which entity class to use; it must equal the class's type argument.
     */
    @Override
    protected Class<AgentAuditLogEntity> getEntityClass() {
        return AgentAuditLogEntity.class;
    }
}
