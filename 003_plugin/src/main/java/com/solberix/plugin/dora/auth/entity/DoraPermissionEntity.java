/*
 * JPA entity for one permission point, with its id inherited from BaseEntity;
 * DoraPermissionDTO.fromEntity copies each column out. The composite index on permission_type and
 * enabled serves filtering by type and then by state, and Lombok equality includes superclass
 * fields.
 */
package com.solberix.plugin.dora.auth.entity;

import com.solberix.plugin.dora.auth.enums.DoraPermissionType;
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
 * Dora 权限点定义实体，permissionCode 为自然键（resourceType + "." + action）。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "fine_dora_auth_permission",
		uniqueConstraints = @UniqueConstraint(name = "uk_dauth_perm_code", columnNames = {"permission_code"}),
		indexes = {@Index(name = "idx_dauth_perm_type_en", columnList = "permission_type, enabled")})
public class DoraPermissionEntity extends BaseEntity {

	// Unique across the table, so a second row with the same code violates uk_dauth_perm_code; at
	// most 128 characters.
	@Column(name = "permission_code", length = 128, nullable = false)
	private String permissionCode;

	@Column(name = "permission_name", length = 128, nullable = false)
	private String permissionName;

	// Kept as its own column beside permissionCode; this class does not derive one from the other.
	@Column(name = "resource_type", length = 128, nullable = false)
	private String resourceType;

	@Column(name = "action", length = 64, nullable = false)
	private String action;

	@Column(name = "description", length = 512)
	private String description;

	// Stored by constant name.
	@Enumerated(EnumType.STRING)
	@Column(name = "permission_type", length = 32, nullable = false)
	private DoraPermissionType permissionType;

	// New instances start enabled through this initializer until a loaded row or a setter changes
	// it.
	@Column(name = "enabled")
	private boolean enabled = true;
}
