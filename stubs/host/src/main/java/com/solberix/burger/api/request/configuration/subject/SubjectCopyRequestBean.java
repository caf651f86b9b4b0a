package com.solberix.burger.api.request.configuration.subject;

/**
 * Host stand-in: the BI platform's SubjectCopyRequestBean, with only the members the plug-in calls.
 */
public class SubjectCopyRequestBean {
}
