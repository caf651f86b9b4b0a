package com.solberix.burger.api.request.configuration.packages.item.optimize;

/**
 * Host stand-in: the BI platform's IndexOptimizeItemBean, with only the members the plug-in calls.
 */
public class IndexOptimizeItemBean {
}
