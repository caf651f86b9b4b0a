package com.solberix.common.impl.packages.search;

/**
 * Host stand-in: the BI platform's NormalSearcher, with only the members the plug-in calls.
 */
public class NormalSearcher {
}
