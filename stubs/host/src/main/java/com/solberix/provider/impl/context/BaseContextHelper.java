package com.solberix.provider.impl.context;

/**
 * Host stand-in: the BI platform's BaseContextHelper, with only the members the plug-in calls.
 */
public class BaseContextHelper {
}
