package com.solberix.common.api.transform;

/**
 * Host stand-in: the BI platform's CommonDataTransformManager, with only the members the plug-in calls.
 */
public class CommonDataTransformManager {
}
