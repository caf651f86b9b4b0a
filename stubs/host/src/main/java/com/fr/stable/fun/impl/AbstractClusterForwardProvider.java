package com.fr.stable.fun.impl;

/**
 * Host stand-in: the BI platform's AbstractClusterForwardProvider, with only the members the plug-in calls.
 */
public class AbstractClusterForwardProvider {
}
