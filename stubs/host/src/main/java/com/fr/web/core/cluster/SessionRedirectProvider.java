package com.fr.web.core.cluster;

/**
 * Host stand-in: the BI platform's SessionRedirectProvider, with only the members the plug-in calls.
 */
public interface SessionRedirectProvider {
}
