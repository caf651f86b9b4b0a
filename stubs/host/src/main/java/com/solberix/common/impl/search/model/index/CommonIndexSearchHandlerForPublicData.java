package com.solberix.common.impl.search.model.index;

/**
 * Host stand-in: the BI platform's CommonIndexSearchHandlerForPublicData, with only the members the plug-in calls.
 */
public class CommonIndexSearchHandlerForPublicData {
}
