package com.solberix.common.api.cell.user.authority;

/**
 * Host stand-in: the BI platform's NodeFilter, with only the members the plug-in calls.
 */
public interface NodeFilter<T, T1> {
}
