package com.solberix.burger.api.response.configuration.model;

/**
 * Host stand-in: the BI platform's BaseResponseBean, with only the members the plug-in calls.
 */
public class BaseResponseBean {
}
