package com.solberix.context.engine;

/**
 * Host stand-in: the BI platform's EngineContext, with only the members the plug-in calls.
 */
public class EngineContext {
}
