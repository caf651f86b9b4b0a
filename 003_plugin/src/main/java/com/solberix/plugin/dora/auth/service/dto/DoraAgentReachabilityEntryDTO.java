/*
 * Carries one reachability rule entry, a principal type and id paired with an effect, copied field
 * by field from its persistence entity, with Lombok generating the accessors, the builder and both
 * constructors.
 */
package com.solberix.plugin.dora.auth.service.dto;

import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityEntryEntity;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agent 可达性规则条目 DTO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoraAgentReachabilityEntryDTO {

    private String id;
    private DoraPrincipalType principalType;
    private String principalId;
    private DoraAuthEffect effect;

    /**
     * A null entity yields null rather than an exception. Otherwise the builder copies the id,
     * principal type, principal id and effect straight from the entity's getters.
     */
    public static DoraAgentReachabilityEntryDTO fromEntity(DoraAgentReachabilityEntryEntity entity) {
        if (entity == null) {
            return null;
        }
        return DoraAgentReachabilityEntryDTO.builder()
                .id(entity.getId())
                .principalType(entity.getPrincipalType())
                .principalId(entity.getPrincipalId())
                .effect(entity.getEffect())
                .build();
    }
}
