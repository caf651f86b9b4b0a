package com.solberix.dashboard.impl.transform;

/**
 * Host stand-in: the BI platform's FineDataTransformUtils, with only the members the plug-in calls.
 */
public class FineDataTransformUtils {
}
