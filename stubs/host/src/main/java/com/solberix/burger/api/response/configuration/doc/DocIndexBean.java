package com.solberix.burger.api.response.configuration.doc;

/**
 * Host stand-in: the BI platform's DocIndexBean, with only the members the plug-in calls.
 */
public class DocIndexBean {
}
