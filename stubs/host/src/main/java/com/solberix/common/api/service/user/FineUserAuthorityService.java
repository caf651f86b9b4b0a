package com.solberix.common.api.service.user;

import com.solberix.common.api.cell.user.authority.UserAuthority;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's FineUserAuthorityService, with only the members the plug-in calls.
 */
public interface FineUserAuthorityService {
    UserAuthority construct(HttpServletRequest request);
}
