/*
 * Lombok @Data pairing of a sidebar session item with a library file; either may be null.
 */
package com.solberix.plugin.dora.agent.service.dto.library;

import com.solberix.plugin.dora.agent.service.dto.SessionItemDTO;
import lombok.Data;

@Data
public class ResourceLibrarySidebarSessionDTO {

    private SessionItemDTO session;

    private ResourceLibraryFileDTO file;
}
