package com.solberix.plugin.dora.agent.service.datacenter.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FileDatasetUpdateSubmitCommand {
    /**
     * Identifies the target node and source, the uploaded attachment with the new data, and the
     * update mode (append or replace).
     */
    private String nodeId;

    private String sourceId;

    private String attachmentId;

    private String mode;
}
