/*
 * Gives BaseDAO access to rows of the legacy fine_dora_openclaw_session_mapping table, mapped
 * through LegacyOpenClawSessionMappingEntity.
 */
package com.solberix.plugin.dora.agent.service.agents.upgrade.legacy;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * @description fine_dora_openclaw_session_mapping 旧表 DAO
 */
public class LegacyOpenClawSessionMappingDAO extends BaseDAO<LegacyOpenClawSessionMappingEntity> {

    public LegacyOpenClawSessionMappingDAO(DAOSession daoSession) {
        super(daoSession);
    }

    @Override
    protected Class<LegacyOpenClawSessionMappingEntity> getEntityClass() {
        return LegacyOpenClawSessionMappingEntity.class;
    }
}
