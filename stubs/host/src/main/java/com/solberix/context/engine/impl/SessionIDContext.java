package com.solberix.context.engine.impl;

/**
 * Host stand-in: the BI platform's SessionIDContext, with only the members the plug-in calls.
 */
public class SessionIDContext {
}
