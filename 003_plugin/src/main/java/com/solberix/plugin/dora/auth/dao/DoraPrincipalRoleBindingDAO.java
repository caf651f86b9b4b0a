/*
 * Ties BaseDAO to DoraPrincipalRoleBindingEntity, whose rows link a principal to a role, and the
 * constructor's DAOSession goes straight to the base class.
 */
package com.solberix.plugin.dora.auth.dao;

import com.solberix.plugin.dora.auth.entity.DoraPrincipalRoleBindingEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/** 用户/用户组到 Dora 角色的绑定 DAO。 */
public class DoraPrincipalRoleBindingDAO extends BaseDAO<DoraPrincipalRoleBindingEntity> {

	public DoraPrincipalRoleBindingDAO(DAOSession session) {
		super(session);
	}

	@Override
	protected Class<DoraPrincipalRoleBindingEntity> getEntityClass() {
		// Keep this in step with the generic argument.
		return DoraPrincipalRoleBindingEntity.class;
	}
}
