/*
 * Gives the framework a DAO bound to the legacy reachability rule entity, so the rule migration
 * can read those rows through a session.
 */
package com.solberix.plugin.dora.auth.upgrade.legacy;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class LegacyDoraAgentReachabilityRuleDAO extends BaseDAO<LegacyDoraAgentReachabilityRuleEntity> {
    public LegacyDoraAgentReachabilityRuleDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<LegacyDoraAgentReachabilityRuleEntity> getEntityClass() {
        return LegacyDoraAgentReachabilityRuleEntity.class;
    }
}
