/*
 * Binds the base DAO to AgentTagEntity: the session goes to the superclass, and getEntityClass
 * names the entity type it handles.
 */
package com.solberix.plugin.dora.agent.dao.tag;

import com.solberix.plugin.dora.agent.entity.tag.AgentTagEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * Agent 标签的 DAO。
 */
public class AgentTagDAO extends BaseDAO<AgentTagEntity> {

    /**
     * @param session DAO 会话
     */
    public AgentTagDAO(DAOSession session) {
        super(session);
    }

    /**
     * @return AgentTagEntity
     */
    @Override
    protected Class<AgentTagEntity> getEntityClass() {
        // Supplies the class literal that matches the generic argument.
        return AgentTagEntity.class;
    }
}
