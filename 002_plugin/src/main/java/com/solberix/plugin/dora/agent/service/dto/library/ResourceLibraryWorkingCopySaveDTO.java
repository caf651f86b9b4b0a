/*
 * Lombok @Data request holding a single source session id.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import lombok.Data;

@Data
public class ResourceLibraryWorkingCopySaveDTO {

    private String sourceSessionId;
}
