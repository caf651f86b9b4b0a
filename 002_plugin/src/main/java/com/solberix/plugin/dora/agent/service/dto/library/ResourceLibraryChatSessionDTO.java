/*
 * Lombok @Data bean for one chat session; lastActiveAt is held as text.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import lombok.Data;

@Data
public class ResourceLibraryChatSessionDTO {

    private String name;
    private String sessionId;
    private String agentId;
    private String lastActiveAt;
}
