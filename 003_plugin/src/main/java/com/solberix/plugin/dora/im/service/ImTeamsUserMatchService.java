/*
 * Matches users described in a request, with the caller's UserAuthority, and returns a single
 * match result DTO.
 */
package com.solberix.plugin.dora.im.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUserMatchRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUserMatchResultDTO;

public interface ImTeamsUserMatchService {

    ImTeamsUserMatchResultDTO match(ImTeamsUserMatchRequestDTO request, UserAuthority authority);

}
