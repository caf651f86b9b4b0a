package com.solberix.plugin.dora.agent.service.datacenter.file;

import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticInfoItemDTO;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FileSemanticSaveCommand {
    /**
     * Identifies the target node and source, and the semantic entries to save.
     */
    private String nodeId;

    private String sourceId;

    private List<FileSemanticInfoItemDTO> items;
}
