package com.solberix.common.impl.search.pack.provider;

/**
 * Host stand-in: the BI platform's PackageSearchProvider, with only the members the plug-in calls.
 */
public class PackageSearchProvider<T> {
}
