package com.solberix.burger.api.request.configuration.pack;

/**
 * Host stand-in: the BI platform's FieldRelatedRequestBean, with only the members the plug-in calls.
 */
public class FieldRelatedRequestBean {
}
