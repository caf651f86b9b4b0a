/*
 * Lombok @Data holder of a file's name, content type and raw bytes.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import lombok.Data;

@Data
public class ResourceLibraryReadableFileDTO {

    private String fileName;

    private String contentType;

    private byte[] bytes;
}
