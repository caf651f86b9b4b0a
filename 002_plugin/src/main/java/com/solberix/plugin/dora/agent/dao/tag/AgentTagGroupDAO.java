/*
 * Binds the base DAO to AgentTagGroupEntity: the constructor forwards its session to the
 * superclass, and getEntityClass reports which entity class it works with.
 */
package com.solberix.plugin.dora.agent.dao.tag;

import com.solberix.plugin.dora.agent.entity.tag.AgentTagGroupEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 标签分组的 DAO。
 */
public class AgentTagGroupDAO extends BaseDAO<AgentTagGroupEntity> {

    /**
     * @param session DAO 会话
     */
    public AgentTagGroupDAO(DAOSession session) {
        super(session);
    }

    /**
     * @return AgentTagGroupEntity
     */
    @Override
    protected Class<AgentTagGroupEntity> getEntityClass() {
        // The return type forces this literal to match the generic argument.
        return AgentTagGroupEntity.class;
    }
}
