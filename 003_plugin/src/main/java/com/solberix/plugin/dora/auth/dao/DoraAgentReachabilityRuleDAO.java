/*
 * Ties the generic BaseDAO to DoraAgentReachabilityRuleEntity, and the constructor passes its
 * DAOSession straight to the base class.
 */
package com.solberix.plugin.dora.auth.dao;

import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityRuleEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/** Dora Agent 可达性规则 DAO。 */
public class DoraAgentReachabilityRuleDAO extends BaseDAO<DoraAgentReachabilityRuleEntity> {

	public DoraAgentReachabilityRuleDAO(DAOSession session) {
		super(session);
	}

	@Override
	protected Class<DoraAgentReachabilityRuleEntity> getEntityClass() {
		// Must name the same class as the generic argument so the two stay in step.
		return DoraAgentReachabilityRuleEntity.class;
	}
}
