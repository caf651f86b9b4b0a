package com.solberix.burger.api.response.configuration.search;

/**
 * Host stand-in: the BI platform's IndexSearchResultBean, with only the members the plug-in calls.
 */
public class IndexSearchResultBean {
}
