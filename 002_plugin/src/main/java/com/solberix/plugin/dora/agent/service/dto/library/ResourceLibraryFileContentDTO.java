/*
 * Lombok @Data holder pairing content text with its content type.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import lombok.Data;

@Data
public class ResourceLibraryFileContentDTO {

    private String contentType;

    private String content;
}
