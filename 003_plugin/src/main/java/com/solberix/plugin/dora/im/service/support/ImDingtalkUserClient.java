/*
 * Declares DingTalk user operations: a connection test using corp and client credentials, and a
 * user query driven by a request DTO.
 */
package com.solberix.plugin.dora.im.service.support;

import com.solberix.plugin.dora.im.service.dto.ImDingtalkUsersRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImDingtalkUsersResultDTO;

public interface ImDingtalkUserClient {

    void testConnection(String corpId, String clientId, String clientSecret);

    ImDingtalkUsersResultDTO getUsers(ImDingtalkUsersRequestDTO request);
}
