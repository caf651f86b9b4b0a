package com.solberix.burger.api.request.configuration;

/**
 * Host stand-in: the BI platform's ResourceIdsRequestBean, with only the members the plug-in calls.
 */
public class ResourceIdsRequestBean {
}
