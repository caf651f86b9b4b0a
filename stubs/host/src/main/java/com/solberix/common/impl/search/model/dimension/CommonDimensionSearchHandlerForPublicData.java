package com.solberix.common.impl.search.model.dimension;

/**
 * Host stand-in: the BI platform's CommonDimensionSearchHandlerForPublicData, with only the members the plug-in calls.
 */
public class CommonDimensionSearchHandlerForPublicData {
}
