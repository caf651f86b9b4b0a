package com.solberix.common.impl.helper.search.context;

/**
 * Host stand-in: the BI platform's SearchContext, with only the members the plug-in calls.
 */
public class SearchContext {
}
