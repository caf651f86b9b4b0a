/*
 * Ties BaseDAO to DoraPrincipalScopeEntryEntity, the per-principal resource scope rows, and the
 * constructor hands its DAOSession to the base class.
 */
package com.solberix.plugin.dora.auth.dao;

import com.solberix.plugin.dora.auth.entity.DoraPrincipalScopeEntryEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/** Dora principal 个性化资源授权条目 DAO。 */
public class DoraPrincipalScopeEntryDAO extends BaseDAO<DoraPrincipalScopeEntryEntity> {

	public DoraPrincipalScopeEntryDAO(DAOSession session) {
		super(session);
	}

	@Override
	protected Class<DoraPrincipalScopeEntryEntity> getEntityClass() {
		// Keep this in step with the generic argument.
		return DoraPrincipalScopeEntryEntity.class;
	}
}
