package com.solberix.common.api.authority;

/**
 * Host stand-in: the BI platform's EmptyColRowAuthorityCalculator, with only the members the plug-in calls.
 */
public class EmptyColRowAuthorityCalculator {
}
