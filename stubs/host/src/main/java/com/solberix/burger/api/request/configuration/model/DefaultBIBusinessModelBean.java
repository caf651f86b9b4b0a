package com.solberix.burger.api.request.configuration.model;

/**
 * Host stand-in: the BI platform's DefaultBIBusinessModelBean, with only the members the plug-in calls.
 */
public class DefaultBIBusinessModelBean {
}
