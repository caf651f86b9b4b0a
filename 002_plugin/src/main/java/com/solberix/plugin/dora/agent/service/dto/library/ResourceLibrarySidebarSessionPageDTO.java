/*
 * Lombok @Data page of sidebar session entries with a nullable Integer total.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import java.util.List;
import lombok.Data;

@Data
public class ResourceLibrarySidebarSessionPageDTO {

    private List<ResourceLibrarySidebarSessionDTO> items;

    private Integer total;
}
