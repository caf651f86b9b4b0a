package com.solberix.common.api.authority;

/**
 * Host stand-in: the BI platform's ColRowAuthorityCalculator, with only the members the plug-in calls.
 */
public interface ColRowAuthorityCalculator {
}
