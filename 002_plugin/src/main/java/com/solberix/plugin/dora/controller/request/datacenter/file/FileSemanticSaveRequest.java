/*
 * Carries the semantic info items to save for a node and source, and passes them on unchanged in a
 * FileSemanticSaveCommand.
 */
package com.solberix.plugin.dora.controller.request.datacenter.file;

import com.solberix.plugin.dora.agent.service.datacenter.file.FileSemanticSaveCommand;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticInfoItemDTO;
import lombok.Data;

import java.util.List;

/**
 * Body of a file semantic info save.
 */
@Data
public class FileSemanticSaveRequest {

    private String nodeId;
    private String sourceId;
    private List<FileSemanticInfoItemDTO> items;

    /**
     * The items list is handed to the builder as it is; a null list stays null.
     */
    public FileSemanticSaveCommand toCommand() {
        return FileSemanticSaveCommand.builder()
                .nodeId(nodeId)
                .sourceId(sourceId)
                .items(items)
                .build();
    }
}
