package com.solberix.plugin.conversation.dao.agent;

import com.solberix.plugin.conversation.entity.agent.AgentSkillEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for AgentSkillEntity rows, built on the DAOSession passed in.
 */
public class AgentSkillDAO extends BaseDAO<AgentSkillEntity> {

    public AgentSkillDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<AgentSkillEntity> getEntityClass() {
        return AgentSkillEntity.class;
    }
}
