/*
 * Lombok @Data result of reading a file as text: its name, its content, and both the result and
 * source content types.
 */
package com.solberix.plugin.dora.agent.service.library.bridge.bean;

import lombok.Data;

@Data
public class ResourceLibraryReadableResult {

    private String fileName;

    private String contentType;

    private String content;

    private String sourceContentType;
}
