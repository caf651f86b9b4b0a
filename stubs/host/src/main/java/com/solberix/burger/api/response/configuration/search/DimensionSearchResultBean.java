package com.solberix.burger.api.response.configuration.search;

/**
 * Host stand-in: the BI platform's DimensionSearchResultBean, with only the members the plug-in calls.
 */
public class DimensionSearchResultBean {
}
