package com.solberix.dashboard.api.request.report;

/**
 * Host stand-in: the BI platform's DocAddRequestBean, with only the members the plug-in calls.
 */
public class DocAddRequestBean {
}
