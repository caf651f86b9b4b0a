/*
 * Lombok data holder pairing an agent id and two publish flags with a request context.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OpenClawPublishAgentRequestDTO {

    private String agentId;

    /**
     * Primitive flags default to false when the builder omits them.
     */
    private boolean publishToWorkspace;

    private boolean publishToStandaloneUrl;

    private OpenClawRequestContextDTO requestContext;
}
