/*
 * Maps the legacy per-agent reachability rule table, one row holding an agent id and the base mode
 * applied to it. The base mode column stores the enum constant's name, so the stored text must
 * match a constant of DoraAgentReachabilityBaseMode when rows are loaded.
 */
package com.solberix.plugin.dora.auth.upgrade.legacy;

import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.EnumType;
import com.fr.third.javax.persistence.Enumerated;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Legacy reachability rule table, read only as the source of doraAgentReachabilityRuleTransfer.
 */
@Data
@Entity
@EqualsAndHashCode(callSuper = true)
@Table(name = "fine_dora_auth_agent_reachability_rule")
public class LegacyDoraAgentReachabilityRuleEntity extends BaseEntity {

    /**
     * Required, at most 64 characters.
     */
    @Column(name = "agent_id", length = 64, nullable = false)
    private String agentId;

    /**
     * Stored by name in at most 16 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "base_mode", length = 16, nullable = false)
    private DoraAgentReachabilityBaseMode baseMode;
}
