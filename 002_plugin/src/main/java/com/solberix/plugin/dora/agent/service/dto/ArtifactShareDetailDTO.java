/*
 * Describes a shared artifact: share id, extension, preview, agent id, file name, content type,
 * user name, visibility and creation time.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

@Data
public class ArtifactShareDetailDTO {

    private String shareId;

    private String extension;

    private ArtifactSharePreviewDTO preview;
    private String agentId;
    private String fileName;
    private String contentType;
    private String userName;
    private String visibility;
    private Long createdAt;
}
