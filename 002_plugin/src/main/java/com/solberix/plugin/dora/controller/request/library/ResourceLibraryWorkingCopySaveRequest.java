/*
 * Request carrying only the source session id of a resource library working copy, which toDTO
 * hands to the service layer.
 */
package com.solberix.plugin.dora.controller.request.library;

import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryWorkingCopySaveDTO;
import lombok.Data;

/**
 * 资源库草稿 Copy 转实体的请求。
 */
@Data
public class ResourceLibraryWorkingCopySaveRequest {
    private String sourceSessionId;

    /**
     * Builds a new DTO on each call and sets only the session id on it.
     */
    public ResourceLibraryWorkingCopySaveDTO toDTO() {
        ResourceLibraryWorkingCopySaveDTO dto = new ResourceLibraryWorkingCopySaveDTO();
        dto.setSourceSessionId(sourceSessionId);
        return dto;
    }
}
