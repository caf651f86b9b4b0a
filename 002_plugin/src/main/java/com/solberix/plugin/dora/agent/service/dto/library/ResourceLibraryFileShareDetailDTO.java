/*
 * Lombok @Data share record: a file plus its share id, user name, visibility and creation time.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import lombok.Data;

@Data
public class ResourceLibraryFileShareDetailDTO {

    private String shareId;

    private ResourceLibraryFileDTO file;
    private String userName;
    private String visibility;
    private Long createdAt;
}
