/*
 * Lombok @Data description of one library file, with its preview, thumbnail status, download URL
 * and timestamps held as boxed Longs that may be null.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import lombok.Data;

@Data
public class ResourceLibraryFileDTO {

    private String thumbnailStatus;

    private ResourceLibraryPreviewDTO preview;

    private String fileId;

    private String name;

    private String extension;

    private String contentType;

    private String downloadUrl;
    private String description;
    private String type;
    private Long createdAt;
    private Long updatedAt;
    private Long lastAccessedAt;
}
