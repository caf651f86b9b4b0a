package com.solberix.common.api.cell.user.authority;

/**
 * Host stand-in: the BI platform's NodeFilterBundle, with only the members the plug-in calls.
 */
public interface NodeFilterBundle<T, T1> {

    NodeFilter<T, T1> manageable();

    NodeFilter<T, T1> usable();

    NodeFilter<T, T1> queriable();

    NodeFilter<T, T1> viewable();
}
