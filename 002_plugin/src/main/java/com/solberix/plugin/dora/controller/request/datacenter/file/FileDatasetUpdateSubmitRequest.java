package com.solberix.plugin.dora.controller.request.datacenter.file;

import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetUpdateSubmitCommand;
import lombok.Data;

/**
 * Body of a file dataset update: the node, the uploaded attachment and the update mode.
 */
@Data
public class FileDatasetUpdateSubmitRequest {

    private String nodeId;
    private String sourceId;
    private String attachmentId;
    private String mode;

    public FileDatasetUpdateSubmitCommand toCommand() {
        return FileDatasetUpdateSubmitCommand.builder()
                .nodeId(nodeId)
                .sourceId(sourceId)
                .attachmentId(attachmentId)
                .mode(mode)
                .build();
    }
}
