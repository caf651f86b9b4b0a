package com.solberix.common.impl.search.conf;

/**
 * Host stand-in: the BI platform's CommonSearchConfProviderImpl, with only the members the plug-in calls.
 */
public class CommonSearchConfProviderImpl {
}
