/*
 * Ties BaseDAO to DoraPermissionEntity, and the DAOSession from the constructor goes unchanged to
 * the base class.
 */
package com.solberix.plugin.dora.auth.dao;

import com.solberix.plugin.dora.auth.entity.DoraPermissionEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/** Dora 权限点定义 DAO。 */
public class DoraPermissionDAO extends BaseDAO<DoraPermissionEntity> {

	public DoraPermissionDAO(DAOSession session) {
		super(session);
	}

	@Override
	protected Class<DoraPermissionEntity> getEntityClass() {
		// Must name the same class as the generic argument.
		return DoraPermissionEntity.class;
	}
}
