package com.solberix.common.api.result;

/**
 * Host stand-in: the BI platform's BIDetailCell, with only the members the plug-in calls.
 */
public class BIDetailCell {
}
