/*
 * Lombok request body switching one agent's visibility for one user; enabled is false when the
 * JSON or the builder leaves it out.
 */
package com.solberix.plugin.dora.auth.controller.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DoraUserAgentReachabilityUpdateRequest {
    /** 目标用户 id */
    private String userId;

    /** Agent id */
    private String agentId;

    /** 该用户是否可见该 Agent */
    private boolean enabled;
}
