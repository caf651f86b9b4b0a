/*
 * Carries the node id, source id and attachment id that FileDatasetService.importSemantic needs.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FileSemanticImportCommand {
    private String nodeId;

    private String sourceId;

    private String attachmentId;
}
