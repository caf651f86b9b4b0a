package com.solberix.plugin.dora.agent.service.integration;

import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAuthInfoDTO;

public interface OpenClawIntegrationAuthService {

    /**
     * Takes the raw Authorization header value and the permission code the request needs.
     */
    OpenClawAuthInfoDTO authenticate(String authorizationHeader, String permissionCode);
}
