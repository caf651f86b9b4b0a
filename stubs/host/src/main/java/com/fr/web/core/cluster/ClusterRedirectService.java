package com.fr.web.core.cluster;

/**
 * Host stand-in: the BI platform's ClusterRedirectService, with only the members the plug-in calls.
 */
public class ClusterRedirectService {
}
