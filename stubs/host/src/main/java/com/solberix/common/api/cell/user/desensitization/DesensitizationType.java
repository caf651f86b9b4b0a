package com.solberix.common.api.cell.user.desensitization;

/**
 * Host stand-in: the BI platform's DesensitizationType, with only the members the plug-in calls.
 */
public class DesensitizationType {
}
