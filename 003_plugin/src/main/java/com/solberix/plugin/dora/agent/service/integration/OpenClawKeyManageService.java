/*
 * Manages OpenClaw API keys on behalf of the user in UserAuthority. It creates a key from a name,
 * permission codes and a Long expiry, lists keys either whole or by page, and deletes one key or
 * all of them. It also lists the available permissions for a given locale.
 */
package com.solberix.plugin.dora.agent.service.integration;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyCreateResultDTO;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyDTO;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyPermissionDTO;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyQueryDTO;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public interface OpenClawKeyManageService {

    /**
     * Returns a creation result DTO rather than the key DTO that the query methods use.
     */
    OpenClawKeyCreateResultDTO createKey(UserAuthority userAuthority,
                                         String keyName,
                                         Set<String> permissionCodes,
                                         Long expiresIn);

    List<OpenClawKeyDTO> queryKeys(UserAuthority userAuthority);

    PageResult<OpenClawKeyDTO> queryKeyPage(UserAuthority userAuthority, OpenClawKeyQueryDTO query);

    void deleteKey(UserAuthority userAuthority, String keyId);

    void deleteAllKeys(UserAuthority userAuthority);

    List<OpenClawKeyPermissionDTO> listPermissions(UserAuthority userAuthority, Locale locale);
}
