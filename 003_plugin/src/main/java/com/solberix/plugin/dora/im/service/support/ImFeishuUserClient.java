/*
 * Declares Feishu user operations: a request-driven user query, a connection test by app
 * credentials, and a mobile-number lookup returning the same result type.
 */
package com.solberix.plugin.dora.im.service.support;

import com.solberix.plugin.dora.im.service.dto.ImFeishuUsersRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImFeishuUsersResultDTO;

public interface ImFeishuUserClient {

    ImFeishuUsersResultDTO getUsers(ImFeishuUsersRequestDTO request);

    void testConnection(String appId, String appSecret);

    ImFeishuUsersResultDTO getUsersByMobile(String appId, String appSecret, String mobile);
}
