package com.solberix.dashboard.api.service.portal;

/**
 * Host stand-in: the BI platform's DataPortalConfigService, with only the members the plug-in calls.
 */
public class DataPortalConfigService {
}
