/*
 * Describes one agent in a user's visibility list: its id, display name and an enabled flag that
 * is false unless set.
 */
package com.solberix.plugin.dora.auth.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户 Agent 可见性项。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoraUserAgentVisibilityItemDTO {

    private String agentId;
    private String agentName;
    private boolean enabled;
}
