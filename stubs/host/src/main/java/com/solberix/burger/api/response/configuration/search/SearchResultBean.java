package com.solberix.burger.api.response.configuration.search;

/**
 * Host stand-in: the BI platform's SearchResultBean, with only the members the plug-in calls.
 */
public class SearchResultBean {
}
