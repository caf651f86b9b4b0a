/*
 * Ties BaseDAO to DoraRolePermissionEntity, and the DAOSession from the constructor goes unchanged
 * to the base class.
 */
package com.solberix.plugin.dora.auth.dao;

import com.solberix.plugin.dora.auth.entity.DoraRolePermissionEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/** Dora 角色到权限点的绑定 DAO。 */
public class DoraRolePermissionDAO extends BaseDAO<DoraRolePermissionEntity> {

	public DoraRolePermissionDAO(DAOSession session) {
		super(session);
	}

	@Override
	protected Class<DoraRolePermissionEntity> getEntityClass() {
		// Must name the same class as the generic argument.
		return DoraRolePermissionEntity.class;
	}
}
