package com.solberix.burger.api.response.configuration.concern;

/**
 * Host stand-in: the BI platform's ConcernCollectionResponseBean, with only the members the plug-in calls.
 */
public class ConcernCollectionResponseBean {
}
