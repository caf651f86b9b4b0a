package com.solberix.common.api.cell.user.authority;

/**
 * Host stand-in: the BI platform's SubjectCreationType, with only the members the plug-in calls.
 */
public class SubjectCreationType {
}
