package com.solberix.plugin.dora.im.service.support;

import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Maps a Dora or external user name to a SolbeRix UserAuthority. It may return null.
 */
public interface ImUserAuthorityResolver {

    UserAuthority resolve(String doraUserName, String externalUserName);
}
