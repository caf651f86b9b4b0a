/*
 * Converts a raw reachability save request into a DoraAgentReachabilityRuleDTO. The base mode
 * string is parsed case-insensitively into an enum. The entry list is then kept only for user
 * principals that have an effect and a non-blank ID, limited to ALLOW entries in SELECTED mode,
 * and deduplicated by user ID and effect in first-seen order.
 */
package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityEntryDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityRuleDTO;
import com.fr.stable.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@Data
public class AgentReachabilitySaveRequest {
    private String reachabilityBaseMode;
    private List<AgentReachabilityEntry> reachabilityEntries;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AgentReachabilityEntry {
        private String id;
        private DoraPrincipalType principalType;
        private String principalId;
        private DoraAuthEffect effect;
    }

    /**
     * Returns null when the base mode string is null or empty. An unrecognised mode string makes
     * valueOf throw IllegalArgumentException instead of returning null.
     */
    public DoraAgentReachabilityRuleDTO toDTO() {
        DoraAgentReachabilityBaseMode baseMode = resolveBaseMode();
        if (baseMode == null) {
            return null;
        }
        return DoraAgentReachabilityRuleDTO.builder()
                .baseMode(baseMode)
                .entries(normalizeEntries(baseMode))
                .build();
    }

    private DoraAgentReachabilityBaseMode resolveBaseMode() {
        if (StringUtils.isEmpty(reachabilityBaseMode)) {
            return null;
        }
        // For example " selected " is trimmed and upper-cased to SELECTED; Locale.ROOT keeps the
        // upper-casing independent of the default locale.
        return DoraAgentReachabilityBaseMode.valueOf(reachabilityBaseMode.trim().toUpperCase(Locale.ROOT));
    }

    private List<DoraAgentReachabilityEntryDTO> normalizeEntries(DoraAgentReachabilityBaseMode baseMode) {
        List<DoraAgentReachabilityEntryDTO> normalizedEntries = new ArrayList<>();
        if (reachabilityEntries == null || reachabilityEntries.isEmpty()) {
            return normalizedEntries;
        }
        Set<String> signatures = new HashSet<>();
        for (AgentReachabilityEntry entry : reachabilityEntries) {
            // Entries of any other principal type, and entries without an effect, are dropped
            // silently.
            if (entry == null || entry.getPrincipalType() != DoraPrincipalType.USER || entry.getEffect() == null) {
                continue;
            }
            String normalizedUserId = entry.getPrincipalId() == null ? "" : entry.getPrincipalId().trim();
            if (StringUtils.isEmpty(normalizedUserId)) {
                continue;
            }
            // In SELECTED mode any effect other than ALLOW is dropped before deduplication.
            if (baseMode == DoraAgentReachabilityBaseMode.SELECTED && entry.getEffect() != DoraAuthEffect.ALLOW) {
                continue;
            }
            // The key uses the trimmed ID, so " u1 " with ALLOW and "u1" with ALLOW collapse to
            // the first one seen, while the same user with a different effect is kept as a
            // separate entry.
            String signature = normalizedUserId + ":" + entry.getEffect().name();
            if (!signatures.add(signature)) {
                continue;
            }
            normalizedEntries.add(DoraAgentReachabilityEntryDTO.builder()
                    .principalType(DoraPrincipalType.USER)
                    .principalId(normalizedUserId)
                    .effect(entry.getEffect())
                    .build());
        }
        return normalizedEntries;
    }
}
