/*
 * JPA entity with one row per agent on the table named below; the id comes from BaseEntity, and
 * Lombok's equals and hashCode also include the superclass fields.
 */
package com.solberix.plugin.dora.auth.entity;

import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.EnumType;
import com.fr.third.javax.persistence.Enumerated;
import com.fr.third.javax.persistence.Table;
import com.fr.third.javax.persistence.UniqueConstraint;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Dora Agent 可达性规则实体：每个 Agent 一行，给出基础模式（ALL / SELECTED）。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "fine_dora_auth_agt_reach_rule",
		uniqueConstraints = @UniqueConstraint(name = "uk_dauth_agent_reach_rule", columnNames = {"agent_id"}))
public class DoraAgentReachabilityRuleEntity extends BaseEntity {

	// The unique key on agent_id allows at most one rule per agent; the column holds at most 64
	// characters.
	@Column(name = "agent_id", length = 64, nullable = false)
	private String agentId;

	// Stored by constant name.
	@Enumerated(EnumType.STRING)
	@Column(name = "base_mode", length = 16, nullable = false)
	private DoraAgentReachabilityBaseMode baseMode;
}
