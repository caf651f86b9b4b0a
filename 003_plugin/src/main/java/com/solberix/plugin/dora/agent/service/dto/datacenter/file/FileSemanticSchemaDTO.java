/*
 * Top of a nested schema tree: a file identified by node, source and name holds sheets, which hold
 * fields, which hold enum values.
 */
package com.solberix.plugin.dora.agent.service.dto.datacenter.file;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileSemanticSchemaDTO {
    private String nodeId;
    private String sourceId;
    private String fileName;
    private List<FileSemanticSheetDTO> sheets;
}
