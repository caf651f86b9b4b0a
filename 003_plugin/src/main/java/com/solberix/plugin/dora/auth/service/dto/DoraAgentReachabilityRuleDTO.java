/*
 * Describes an agent's reachability rule: a base mode plus the entries that refine it. The rule
 * entity supplies only the agent id and base mode, so the factory receives the entries already
 * converted to DTOs.
 */
package com.solberix.plugin.dora.auth.service.dto;

import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityRuleEntity;
import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;

/**
 * Agent 可达性规则 DTO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoraAgentReachabilityRuleDTO {

    private String agentId;
    private DoraAgentReachabilityBaseMode baseMode;
    private List<DoraAgentReachabilityEntryDTO> entries;

    /**
     * A null entity yields null whatever the entries are. A null entries list becomes an immutable
     * empty list, so entries built here are never null; the builder and setters can still set
     * null.
     */
    public static DoraAgentReachabilityRuleDTO from(DoraAgentReachabilityRuleEntity entity, List<DoraAgentReachabilityEntryDTO> entries) {
        if (entity == null) {
            return null;
        }
        return DoraAgentReachabilityRuleDTO.builder()
                .agentId(entity.getAgentId())
                .baseMode(entity.getBaseMode())
                .entries(entries != null ? entries : Collections.emptyList())
                .build();
    }
}
