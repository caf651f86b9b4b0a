/*
 * Gives BaseDAO access to rows of the legacy fine_dora_agent_session_message table through
 * LegacyDoraSessionMessageEntity.
 */
package com.solberix.plugin.dora.agent.service.agents.upgrade.legacy;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * @description fine_dora_agent_session_message 旧表 DAO
 */
public class LegacyDoraSessionMessageDAO extends BaseDAO<LegacyDoraSessionMessageEntity> {

    public LegacyDoraSessionMessageDAO(DAOSession daoSession) {
        super(daoSession);
    }

    @Override
    protected Class<LegacyDoraSessionMessageEntity> getEntityClass() {
        return LegacyDoraSessionMessageEntity.class;
    }
}
