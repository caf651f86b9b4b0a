package com.solberix.plugin.dora.controller.request.datacenter.file;

import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetPreviewSource;

import lombok.Data;

/**
 * Which file a preview reads: the dataset's current file, or a freshly uploaded attachment named
 * by attachmentId.
 */
@Data
public class FileDatasetPreviewSourceRequest {

    private String type;

    private String attachmentId;

    /**
     * Copies both fields unchanged; the service applies the default type.
     */
    public FileDatasetPreviewSource toQuery() {
        return FileDatasetPreviewSource.builder()
                .type(type)
                .attachmentId(attachmentId)
                .build();
    }
}
