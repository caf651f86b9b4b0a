package com.fr.stable.fun.impl;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's AbstractClusterForwardProvider, with only the members the plug-in calls.
 * The host asks a provider whether a request is forwarded to another cluster node, under which key, and to
 * which node that key belongs. This stand-in runs a single node, so the host never forwards.
 */
public abstract class AbstractClusterForwardProvider {

    public abstract boolean accept(HttpServletRequest httpServletRequest);

    public abstract String getKey(HttpServletRequest httpServletRequest);

    public abstract String getTargetNodeID(String key);
}
