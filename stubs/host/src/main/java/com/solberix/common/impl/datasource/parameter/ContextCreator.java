package com.solberix.common.impl.datasource.parameter;

/**
 * Host stand-in: the BI platform's ContextCreator, with only the members the plug-in calls.
 */
public class ContextCreator {
}
