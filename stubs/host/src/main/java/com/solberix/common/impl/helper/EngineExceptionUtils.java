package com.solberix.common.impl.helper;

/**
 * Host stand-in: the BI platform's EngineExceptionUtils, with only the members the plug-in calls.
 */
public class EngineExceptionUtils {
}
