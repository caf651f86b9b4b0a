package com.solberix.burger.api.response.configuration.publish;

/**
 * Host stand-in: the BI platform's SubjectPublishResourceInfoBean, with only the members the plug-in calls.
 */
public class SubjectPublishResourceInfoBean {
}
