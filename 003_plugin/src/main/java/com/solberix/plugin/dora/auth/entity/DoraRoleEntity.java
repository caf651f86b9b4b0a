/*
 * JPA entity for one role, with its id inherited from BaseEntity; DoraRoleDTO.fromEntity copies
 * each column out. The composite index on role_type and enabled serves filtering by type and
 * state.
 */
package com.solberix.plugin.dora.auth.entity;

import com.solberix.plugin.dora.auth.enums.DoraRoleType;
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
 * Dora 角色定义实体，roleCode 为自然键。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "fine_dora_auth_role",
		uniqueConstraints = @UniqueConstraint(name = "uk_dauth_role_code", columnNames = {"role_code"}),
		indexes = {@Index(name = "idx_dauth_role_type_en", columnList = "role_type, enabled")})
public class DoraRoleEntity extends BaseEntity {

	// Unique across the table under uk_dauth_role_code, at most 64 characters.
	@Column(name = "role_code", length = 64, nullable = false)
	private String roleCode;

	@Column(name = "role_name", length = 128, nullable = false)
	private String roleName;

	@Column(name = "description", length = 512)
	private String description;

	// Stored by constant name.
	@Enumerated(EnumType.STRING)
	@Column(name = "role_type", length = 32, nullable = false)
	private DoraRoleType roleType;

	// New instances start enabled through this initializer until a loaded row or a setter changes
	// it.
	@Column(name = "enabled")
	private boolean enabled = true;
}
