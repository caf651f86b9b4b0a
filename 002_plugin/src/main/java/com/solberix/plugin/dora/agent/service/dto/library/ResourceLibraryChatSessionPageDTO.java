/*
 * Lombok @Data page of chat session items with a nullable Integer total.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import java.util.List;
import lombok.Data;

@Data
public class ResourceLibraryChatSessionPageDTO {

    private List<ResourceLibraryChatSessionDTO> items;

    private Integer total;
}
