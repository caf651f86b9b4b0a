/*
 * Lombok @Data result of file creation: status, the file's id and name, and the suggested-name and
 * conflict fields.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import lombok.Data;

@Data
public class ResourceLibraryCreateFileResultDTO {

    private String status;

    private String fileId;

    private String name;

    private String suggestedName;
    private String conflictFileId;
    private String conflictName;
}
