package com.solberix.burger.api.request.configuration.subject;

/**
 * Host stand-in: the BI platform's SubjectIdsRequestBean, with only the members the plug-in calls.
 */
public class SubjectIdsRequestBean {
}
