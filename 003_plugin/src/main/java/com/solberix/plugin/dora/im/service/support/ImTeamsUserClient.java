/*
 * Declares the Teams user query, which takes one request DTO and returns one result DTO.
 */
package com.solberix.plugin.dora.im.service.support;

import com.solberix.plugin.dora.im.service.dto.ImTeamsUsersRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUsersResultDTO;

public interface ImTeamsUserClient {

    ImTeamsUsersResultDTO getUsers(ImTeamsUsersRequestDTO request);
}
