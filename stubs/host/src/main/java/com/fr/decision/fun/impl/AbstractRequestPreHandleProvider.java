package com.fr.decision.fun.impl;

/**
 * Host stand-in: the BI platform's AbstractRequestPreHandleProvider, with only the members the plug-in calls.
 */
public class AbstractRequestPreHandleProvider {
}
