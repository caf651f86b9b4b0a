package com.solberix.plugin.dora.agent.service.integration;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.connection.OpenClawAgentConnectionPrepareDTO;
import com.solberix.plugin.dora.agent.service.dto.connection.OpenClawAgentConnectionStatusDTO;

import java.util.Locale;

/**
 * Callers supply the skill zip URL or the Dora API base URL, and the locale. They are not derived
 * here.
 */
public interface OpenClawAgentConnectionService {

    String buildInstallPrompt(String skillZipUrl, Locale locale);

    OpenClawAgentConnectionPrepareDTO prepareConnection(UserAuthority userAuthority, String doraApiBase, Locale locale);

    OpenClawAgentConnectionStatusDTO getConnectionStatus(UserAuthority userAuthority);
}
