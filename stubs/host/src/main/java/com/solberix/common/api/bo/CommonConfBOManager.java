package com.solberix.common.api.bo;

/**
 * Host stand-in: the BI platform's CommonConfBOManager, with only the members the plug-in calls.
 */
public class CommonConfBOManager {
}
