package com.solberix.common.api.result;

/**
 * Host stand-in: the BI platform's BIResult, with only the members the plug-in calls.
 */
public class BIResult<T> {
}
