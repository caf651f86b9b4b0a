package com.solberix.burger.api.request.configuration.search;

/**
 * Host stand-in: the BI platform's PackageSearchRequestBean, with only the members the plug-in calls.
 */
public class PackageSearchRequestBean {
}
