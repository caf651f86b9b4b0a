/*
 * Lombok data holder with builder naming a published agent and an external session key, plus the
 * request context.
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
public class OpenClawSessionHistoryRequestDTO {

    private String publishedAgentId;

    private String externalSessionKey;

    private OpenClawRequestContextDTO requestContext;
}
