package com.solberix.common.api.authority;

/**
 * Host stand-in: the BI platform's AuthConfigProvider, with only the members the plug-in calls.
 */
public class AuthConfigProvider {
}
