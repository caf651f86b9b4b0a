package com.solberix.common.impl.cell.user;

/**
 * Host stand-in: the BI platform's PlatformUserAuthorityHelper, with only the members the plug-in calls.
 */
public class PlatformUserAuthorityHelper {
}
