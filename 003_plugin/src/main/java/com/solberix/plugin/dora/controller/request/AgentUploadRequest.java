package com.solberix.plugin.dora.controller.request;

import lombok.Data;

import java.util.List;

/**
 * Store agent temporary attachment request
 *
 */
@Data
public class AgentUploadRequest {
    /**
     * Session ID
     */
    private String sessionId;

    /**
     * Uploaded file attachment IDs
     */
    private List<String> attachmentIds;

}
