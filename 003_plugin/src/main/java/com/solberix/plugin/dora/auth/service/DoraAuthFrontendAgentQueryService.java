package com.solberix.plugin.dora.auth.service;

import com.solberix.plugin.dora.auth.service.dto.DoraPageResponseDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserAgentVisibilityItemDTO;

/**
 * page and pageSize select one page of the published agents whose name matches the keyword, each
 * with its visibility for userId.
 */
public interface DoraAuthFrontendAgentQueryService {
    DoraPageResponseDTO<DoraUserAgentVisibilityItemDTO> queryPermissionFrontendAgents(
            String userId,
            String keyword,
            int page,
            int pageSize);
}
