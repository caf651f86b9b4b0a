/*
 * Lombok @Data request naming a session, an artifact path, an action and the new file's name and
 * description; nothing is validated here.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import lombok.Data;

@Data
public class ResourceLibraryCreateFileDTO {

    private String sessionId;

    private String artifactPath;

    private String action;

    private String name;

    private String description;

    private String agentId;

    private String queryId;

    private String targetFileId;
}
