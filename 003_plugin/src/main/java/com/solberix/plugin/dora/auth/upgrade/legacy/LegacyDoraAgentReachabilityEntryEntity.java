/*
 * Maps the legacy agent reachability entry table as a persistence entity. Each row ties one agent
 * id to one principal, given by type and id, with an effect. Both enum columns store the
 * constant's name, so stored text must match an existing constant of DoraPrincipalType or
 * DoraAuthEffect for a row to load.
 */
package com.solberix.plugin.dora.auth.upgrade.legacy;

import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.EnumType;
import com.fr.third.javax.persistence.Enumerated;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Legacy reachability entry table, read only as the source of doraAgentReachabilityEntryTransfer.
 */
@Data
@Entity
@EqualsAndHashCode(callSuper = true)
@Table(name = "fine_dora_auth_agent_reachability_entry")
public class LegacyDoraAgentReachabilityEntryEntity extends BaseEntity {

    /**
     * Required; the agent id is limited to 64 characters.
     */
    @Column(name = "agent_id", length = 64, nullable = false)
    private String agentId;

    /**
     * Stored as the constant name in at most 32 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "principal_type", length = 32, nullable = false)
    private DoraPrincipalType principalType;

    /**
     * Required; up to 128 characters.
     */
    @Column(name = "principal_id", length = 128, nullable = false)
    private String principalId;

    /**
     * Stored by name in at most 16 characters, so a constant name longer than that would not fit.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "effect", length = 16, nullable = false)
    private DoraAuthEffect effect;
}
