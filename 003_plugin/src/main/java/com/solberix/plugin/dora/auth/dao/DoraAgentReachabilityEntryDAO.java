/*
 * Ties the generic BaseDAO to DoraAgentReachabilityEntryEntity, and the constructor passes its
 * DAOSession straight to the base class.
 */
package com.solberix.plugin.dora.auth.dao;

import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityEntryEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/** Dora Agent 可达性条目 DAO。 */
public class DoraAgentReachabilityEntryDAO extends BaseDAO<DoraAgentReachabilityEntryEntity> {

	public DoraAgentReachabilityEntryDAO(DAOSession session) {
		super(session);
	}

	@Override
	protected Class<DoraAgentReachabilityEntryEntity> getEntityClass() {
		// Must name the same class as the generic argument so the declared and reported entity
		// types stay in step.
		return DoraAgentReachabilityEntryEntity.class;
	}
}
