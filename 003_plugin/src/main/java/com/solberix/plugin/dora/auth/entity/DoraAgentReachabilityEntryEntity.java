/*
 * Maps one row of fine_dora_auth_agt_reach_ent, which holds the effect one user or user group has
 * on one agent. The principal is identified by a type plus an id. The unique key on agent,
 * principal type and principal id allows at most one effect per principal per agent, so changing
 * it means updating that row. Lombok generates the accessors, and equality also counts the
 * BaseEntity fields.
 */
package com.solberix.plugin.dora.auth.entity;

import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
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
 * Dora Agent 可达性条目实体。
 *
 * 用于定义某个用户/用户组是否能“看见”某个 Agent。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "fine_dora_auth_agt_reach_ent",
		uniqueConstraints = @UniqueConstraint(name = "uk_dauth_agent_reach_pri", columnNames = {"agent_id", "principal_type", "principal_id"}),
		indexes = {@Index(name = "idx_dauth_reach_ag_pri", columnList = "agent_id, principal_type, principal_id"),
		@Index(name = "idx_dauth_reach_pri_eff_ag", columnList = "principal_type, principal_id, agent_id, effect")})
public class DoraAgentReachabilityEntryEntity extends BaseEntity {

	// Required, at most 64 characters, and the leading column of the agent-first index.
	@Column(name = "agent_id", length = 64, nullable = false)
	private String agentId;

	// Stored by constant name, not ordinal, so renaming a DoraPrincipalType constant leaves
	// existing rows unmatched, and names must fit in 32 characters.
	@Enumerated(EnumType.STRING)
	@Column(name = "principal_type", length = 32, nullable = false)
	private DoraPrincipalType principalType;

	@Column(name = "principal_id", length = 128, nullable = false)
	private String principalId;

	// Also stored by name, in a 16-character column, and it sits last in the principal-first
	// index.
	@Enumerated(EnumType.STRING)
	@Column(name = "effect", length = 16, nullable = false)
	private DoraAuthEffect effect;
}
