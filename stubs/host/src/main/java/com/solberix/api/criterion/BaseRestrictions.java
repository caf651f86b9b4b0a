package com.solberix.api.criterion;

/**
 * Host stand-in: the BI platform's BaseRestrictions, with only the members the plug-in calls.
 */
public class BaseRestrictions {
}
