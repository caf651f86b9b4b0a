/*
 * Declares ways to obtain a UserAuthority from a user id, request, user name or token, or by
 * promotion to administrator.
 */
package com.solberix.common.api.cell.user.authority;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's UserAuthorityHelper, with only the members the plug-in calls.
 */
public interface UserAuthorityHelper {

    UserAuthority construct(String userId);

    UserAuthority construct(HttpServletRequest httpServletRequest);

    UserAuthority constructByUserName(String userName);

    UserAuthority constructByToken(String token);

    UserAuthority constructAdministrator();

    UserAuthority tryPromoteToAdministrator(UserAuthority userAuthority);

    UserAuthority tryPromoteToAdministratorForce(UserAuthority userAuthority);

    UserAuthority constructUnknown();

    UserAuthorityContext getContext();
}
