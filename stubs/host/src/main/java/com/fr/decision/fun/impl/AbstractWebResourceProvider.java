package com.fr.decision.fun.impl;

/**
 * Host stand-in: the BI platform's AbstractWebResourceProvider, with only the members the plug-in calls.
 */
public class AbstractWebResourceProvider {
}
