/*
 * Maps one row of fine_dora_auth_pri_scope_ent, giving the effect that applies to one user or user
 * group for one resource type at one scope. The unique key on principal type, principal id,
 * resource type and scope gives each such combination a single effect. One principal can still
 * hold several scopes for the same resource type. One index looks up by principal and resource
 * type, and the other by resource type and scope.
 */
package com.solberix.plugin.dora.auth.entity;

import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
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
 * Dora principal 个性化资源授权条目实体。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "fine_dora_auth_pri_scope_ent",
		uniqueConstraints = @UniqueConstraint(name = "uk_dauth_principal_scope_ent", columnNames = {"principal_type", "principal_id", "resource_type", "scope"}),
		indexes = {@Index(name = "idx_dauth_pri_scope_pri_res", columnList = "principal_type, principal_id, resource_type"),
		@Index(name = "idx_dauth_pri_scope_res_sc", columnList = "resource_type, scope")})
public class DoraPrincipalScopeEntryEntity extends BaseEntity {

	// Stored by constant name in 32 characters, so renaming a DoraPrincipalType constant leaves
	// existing rows unmatched.
	@Enumerated(EnumType.STRING)
	@Column(name = "principal_type", length = 32, nullable = false)
	private DoraPrincipalType principalType;

	@Column(name = "principal_id", length = 128, nullable = false)
	private String principalId;

	// A free string of up to 128 characters rather than an enum, so its values are not checked
	// here.
	@Column(name = "resource_type", length = 128, nullable = false)
	private String resourceType;

	// Stored by DoraResourceScope constant name in 32 characters, and it is part of the unique
	// key, so two rows for one principal and resource type may differ only in scope.
	@Enumerated(EnumType.STRING)
	@Column(name = "scope", length = 32, nullable = false)
	private DoraResourceScope scope;

	// Stored by name in 16 characters and left out of the unique key, so a second row with another
	// effect for the same combination is rejected rather than added.
	@Enumerated(EnumType.STRING)
	@Column(name = "effect", length = 16, nullable = false)
	private DoraAuthEffect effect;
}
