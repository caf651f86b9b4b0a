/*
 * JPA link row granting one permission to one role by their ids, each at most 64 characters.
 */
package com.solberix.plugin.dora.auth.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import com.fr.third.javax.persistence.UniqueConstraint;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Dora 角色到权限点的授权关系实体。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "fine_dora_auth_role_perm",
		uniqueConstraints = @UniqueConstraint(name = "uk_dauth_role_perm", columnNames = {"role_id", "permission_id"}),
		indexes = {@Index(name = "idx_dauth_role_perm_perm", columnList = "permission_id")})
public class DoraRolePermissionEntity extends BaseEntity {

	// The pair (role_id, permission_id) is unique, so a role holds a given permission at most
	// once.
	@Column(name = "role_id", length = 64, nullable = false)
	private String roleId;

	// The unique key leads with role_id, so this separate index covers lookups by permission_id
	// alone.
	@Column(name = "permission_id", length = 64, nullable = false)
	private String permissionId;
}
