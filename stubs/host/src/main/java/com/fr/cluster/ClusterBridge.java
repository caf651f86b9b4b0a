package com.fr.cluster;

/**
 * Host stand-in: the BI platform's ClusterBridge, with only the members the plug-in calls.
 */
public class ClusterBridge {
}
