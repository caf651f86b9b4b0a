package com.solberix.plugin.dora.agent.service.integration;

import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAuthInfoDTO;

public interface OpenClawIntegrationAuthService {

    /**
     * Both raw header values are passed in separately.
     */
    OpenClawAuthInfoDTO authenticate(String authorizationHeader, String permissionCode);
}
