/*
 * Maps one row of fine_dora_auth_principal_role, linking a user or user group to a role id with an
 * enabled flag. The unique key on principal type, principal id and role id allows one binding per
 * pair, so switching it off or on means changing enabled on that row. The two indexes serve
 * lookups from either side: by principal plus enabled, and by role plus enabled.
 */
package com.solberix.plugin.dora.auth.entity;

import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.EnumType;
import com.fr.third.javax.persistence.Enumerated;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import com.fr.third.javax.persistence.UniqueConstraint;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户/用户组到 Dora 角色的绑定关系实体。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "fine_dora_auth_principal_role",
		uniqueConstraints = @UniqueConstraint(name = "uk_dauth_pri_role_bind", columnNames = {"principal_type", "principal_id", "role_id"}),
		indexes = {@Index(name = "idx_dauth_pri_role_pri_en", columnList = "principal_type, principal_id, enabled"),
		@Index(name = "idx_dauth_pri_role_role_en", columnList = "role_id, enabled")})
public class DoraPrincipalRoleBindingEntity extends BaseEntity {

	// Stored by constant name, so renaming a DoraPrincipalType constant leaves existing rows
	// unmatched, and names must fit in 32 characters.
	@Enumerated(EnumType.STRING)
	@Column(name = "principal_type", length = 32, nullable = false)
	private DoraPrincipalType principalType;

	@Column(name = "principal_id", length = 128, nullable = false)
	private String principalId;

	// A plain string of up to 64 characters, and no foreign key to a role table is declared here.
	@Column(name = "role_id", length = 64, nullable = false)
	private String roleId;

	// A primitive that starts as true, so a binding built without calling the setter is enabled,
	// and it can never hold null in Java.
	@Column(name = "enabled")
	private boolean enabled = true;
}
