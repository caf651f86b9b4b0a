/*
 * Holds thumbnail bytes with their content type and a boolean fallback flag.
 */
package com.solberix.plugin.dora.agent.service.library.bridge.bean;

import lombok.Data;

@Data
public class ResourceLibraryThumbnailResult {
    private byte[] bytes;
    private String contentType;
    private boolean fallback;
}
