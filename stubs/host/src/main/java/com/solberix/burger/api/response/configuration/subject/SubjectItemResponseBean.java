package com.solberix.burger.api.response.configuration.subject;

/**
 * Host stand-in: the BI platform's SubjectItemResponseBean, with only the members the plug-in calls.
 */
public class SubjectItemResponseBean {
}
