package com.solberix.burger.api.request.configuration.subject;

/**
 * Host stand-in: the BI platform's SubjectExitRequestBean, with only the members the plug-in calls.
 */
public class SubjectExitRequestBean {
}
