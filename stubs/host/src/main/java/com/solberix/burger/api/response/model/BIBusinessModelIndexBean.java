package com.solberix.burger.api.response.model;

/**
 * Host stand-in: the BI platform's BIBusinessModelIndexBean, with only the members the plug-in calls.
 */
public class BIBusinessModelIndexBean {
}
