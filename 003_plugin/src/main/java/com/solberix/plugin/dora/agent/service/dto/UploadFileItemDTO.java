/*
 * Holds one uploaded file's name, size, locations and status, plus the locations of a paired
 * markdown file.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

@Data
public class UploadFileItemDTO {
    private String filename;
    private String size;
    private String path;
    private String virtualPath;
    private String artifactUrl;
    /**
     * Defaults to "uploaded" until a caller sets another status.
     */
    private String status = "uploaded";
    private String markdownFile;
    private String markdownPath;
    private String markdownVirtualPath;
    private String markdownArtifactUrl;
}
