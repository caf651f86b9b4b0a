/*
 * Gives the framework a DAO bound to the legacy reachability entry entity, so the entry migration
 * can read those rows through a session.
 */
package com.solberix.plugin.dora.auth.upgrade.legacy;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class LegacyDoraAgentReachabilityEntryDAO extends BaseDAO<LegacyDoraAgentReachabilityEntryEntity> {
    public LegacyDoraAgentReachabilityEntryDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<LegacyDoraAgentReachabilityEntryEntity> getEntityClass() {
        return LegacyDoraAgentReachabilityEntryEntity.class;
    }
}
