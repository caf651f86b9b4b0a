package com.solberix.plugin.dora.auth.service;

import com.solberix.plugin.dora.auth.service.dto.DoraPageResponseDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserAgentVisibilityItemDTO;

/**
 * pageNum and pageSize select one page of agents matching the id-or-name and publisher filters.
 */
public interface DoraAuthFrontendAgentQueryService {
    DoraPageResponseDTO<DoraUserAgentVisibilityItemDTO> queryPermissionFrontendAgents(
            String userId,
            String keyword,
            int page,
            int pageSize);
}
