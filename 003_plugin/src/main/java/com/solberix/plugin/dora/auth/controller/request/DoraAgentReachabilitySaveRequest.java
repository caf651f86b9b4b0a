/*
 * Request body for saving an agent's reachability, pairing a target agent id and base mode with a
 * list of principal entries.
 */
package com.solberix.plugin.dora.auth.controller.request;

import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The entries list has no initializer or builder default, so it stays null unless it is set.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DoraAgentReachabilitySaveRequest {

    /** 目标 Agent 主键 */
    private String agentId;

    /** 基础模式 */
    private DoraAgentReachabilityBaseMode baseMode;

    /** 名单条目 */
    private List<DoraAgentReachabilityEntryRequest> entries;
}
