/*
 * Binds the base DAO to AgentTagRefEntity: the constructor passes the session up, and
 * getEntityClass names the entity type it handles.
 */
package com.solberix.plugin.dora.agent.dao.tag;

import com.solberix.plugin.dora.agent.entity.tag.AgentTagRefEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 标签引用关系的 DAO。
 */
public class AgentTagRefDAO extends BaseDAO<AgentTagRefEntity> {

    /**
     * @param session DAO 会话
     */
    public AgentTagRefDAO(DAOSession session) {
        super(session);
    }

    /**
     * @return AgentTagRefEntity
     */
    @Override
    protected Class<AgentTagRefEntity> getEntityClass() {
        // Returns the class literal that matches the generic type argument.
        return AgentTagRefEntity.class;
    }
}
