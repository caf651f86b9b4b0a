/*
 * Carries the node, source and uploaded attachment of a semantic import, and turns them into a
 * FileSemanticImportCommand.
 */
package com.solberix.plugin.dora.controller.request.datacenter.file;

import com.solberix.plugin.dora.agent.service.datacenter.file.FileSemanticImportCommand;
import lombok.Data;

/**
 * Body of a file semantic info import from an uploaded sheet.
 */
@Data
public class FileSemanticImportRequest {

    private String nodeId;
    private String sourceId;
    private String attachmentId;

    /**
     * Copies the three ids as they are, with no trimming or checks.
     */
    public FileSemanticImportCommand toCommand() {
        return FileSemanticImportCommand.builder()
                .nodeId(nodeId)
                .sourceId(sourceId)
                .attachmentId(attachmentId)
                .build();
    }
}
