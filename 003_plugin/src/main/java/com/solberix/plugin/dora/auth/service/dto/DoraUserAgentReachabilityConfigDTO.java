/*
 * Holds one user's reachability setting for a single agent: the agent id, a base mode and an
 * effect, as a Lombok data class with builder and both constructors.
 */
package com.solberix.plugin.dora.auth.service.dto;

import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户 Agent 可达性配置。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoraUserAgentReachabilityConfigDTO {

    private String agentId;
    private DoraAgentReachabilityBaseMode baseMode;
    private DoraAuthEffect effect;
}
