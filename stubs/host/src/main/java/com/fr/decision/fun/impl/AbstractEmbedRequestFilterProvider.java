package com.fr.decision.fun.impl;

/**
 * Host stand-in: the BI platform's AbstractEmbedRequestFilterProvider, with only the members the plug-in calls.
 */
public class AbstractEmbedRequestFilterProvider {
}
