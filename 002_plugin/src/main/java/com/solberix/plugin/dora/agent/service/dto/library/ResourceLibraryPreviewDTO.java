/*
 * Lombok @Data preview descriptor: content type, URL and mode, all plain strings.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import lombok.Data;

@Data
public class ResourceLibraryPreviewDTO {

    private String contentType;

    private String url;
    private String mode;
}
