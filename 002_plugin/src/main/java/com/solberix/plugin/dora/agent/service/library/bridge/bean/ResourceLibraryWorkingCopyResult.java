/*
 * Lombok @Data description of a file's working copy in a session: directory, path, checksum, a
 * nullable dirty flag and the raw bytes.
 */
package com.solberix.plugin.dora.agent.service.library.bridge.bean;

import lombok.Data;

@Data
public class ResourceLibraryWorkingCopyResult {

    private String fileId;

    private String sessionId;

    private String workingCopyDir;

    private String workingCopyPath;

    private String fileName;

    private String contentType;

    private String checksum;

    private Boolean dirty;

    private byte[] bytes;
}
