package com.solberix.burger.api.request.configuration.search.result;

/**
 * Host stand-in: the BI platform's PackageSearchResultBean, with only the members the plug-in calls.
 */
public class PackageSearchResultBean {
}
