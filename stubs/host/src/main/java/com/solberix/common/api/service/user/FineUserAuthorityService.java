package com.solberix.common.api.service.user;

/**
 * Host stand-in: the BI platform's FineUserAuthorityService, with only the members the plug-in calls.
 */
public class FineUserAuthorityService {
}
