package com.solberix.common.api.cell.user.session;

/**
 * Host stand-in: the BI platform's UserAuthorityCacheVersionFactory, with only the members the plug-in calls.
 */
public class UserAuthorityCacheVersionFactory {
}
