/*
 * Ties BaseDAO to DoraRoleEntity, and the constructor's DAOSession goes straight to the base
 * class.
 */
package com.solberix.plugin.dora.auth.dao;

import com.solberix.plugin.dora.auth.entity.DoraRoleEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/** Dora 角色定义 DAO。 */
public class DoraRoleDAO extends BaseDAO<DoraRoleEntity> {

	public DoraRoleDAO(DAOSession session) {
		super(session);
	}

	@Override
	protected Class<DoraRoleEntity> getEntityClass() {
		// Must match the generic argument.
		return DoraRoleEntity.class;
	}
}
