/*
 * Lombok @Data file page; the primitive total defaults to 0 when unset.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import java.util.List;

import lombok.Data;

@Data
public class ResourceLibraryFilePageDTO {
    private List<ResourceLibraryFileDTO> items;
    private long total;
}
