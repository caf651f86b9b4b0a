package com.solberix.burger.api.request.configuration.model;

/**
 * Host stand-in: the BI platform's BIBusinessModelBean, with only the members the plug-in calls.
 */
public class BIBusinessModelBean {
}
