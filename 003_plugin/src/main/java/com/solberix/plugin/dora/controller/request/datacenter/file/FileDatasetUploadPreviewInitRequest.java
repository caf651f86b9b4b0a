/*
 * Holds the identifiers needed to start an upload preview of a file dataset, taking the attachment
 * ID from an attach_id key, the attachmentId property or the nested preview source.
 */
package com.solberix.plugin.dora.controller.request.datacenter.file;

import com.alibaba.fastjson2.annotation.JSONField;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class FileDatasetUploadPreviewInitRequest {

    private String nodeId;

    private String sourceId;

    private String attachmentId;

    private FileDatasetPreviewSourceRequest previewSource;

    /**
     * Maps attach_id for both fastjson2 and Jackson and always overwrites attachmentId, even one
     * already taken from the preview source.
     */
    @JSONField(name = "attach_id")
    @JsonProperty("attach_id")
    public void setAttachId(String attachId) {
        this.attachmentId = attachId;
    }

    // Falls back to the preview source's attachment when none was set directly
    public void setPreviewSource(FileDatasetPreviewSourceRequest previewSource) {
        this.previewSource = previewSource;
        // Fills attachmentId only while it is null, so whichever setter runs first decides the
        // kept value.
        if (previewSource != null && this.attachmentId == null) {
            this.attachmentId = previewSource.getAttachmentId();
        }
    }
}
