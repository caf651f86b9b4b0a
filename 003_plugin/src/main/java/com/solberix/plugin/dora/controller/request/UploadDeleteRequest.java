package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class UploadDeleteRequest {
    private String sessionId;
    private String attachmentId;
    /**
     * Names the file when no attachmentId is given.
     */
    private String filename;
}
