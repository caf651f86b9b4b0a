/*
 * Carries the session artifact to save, the action, a name and description, and the related agent,
 * query and target file. toDTO copies these field by field into a ResourceLibraryCreateFileDTO.
 */
package com.solberix.plugin.dora.controller.request.library;

import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryCreateFileDTO;
import lombok.Data;

/**
 * Body of saving a session artifact into the resource library.
 */
@Data
public class ResourceLibraryCreateFileRequest {

    private String sessionId;
    private String artifactPath;
    private String action;
    private String name;
    private String description;
    private String agentId;
    private String queryId;
    private String targetFileId;

    /**
     * There is no trimming and there are no defaults here: a field left null in the body reaches
     * the DTO as null.
     */
    public ResourceLibraryCreateFileDTO toDTO() {
        ResourceLibraryCreateFileDTO dto = new ResourceLibraryCreateFileDTO();
        dto.setSessionId(sessionId);
        dto.setArtifactPath(artifactPath);
        dto.setAction(action);
        dto.setName(name);
        dto.setDescription(description);
        dto.setAgentId(agentId);
        dto.setQueryId(queryId);
        dto.setTargetFileId(targetFileId);
        return dto;
    }
}
