package com.fr.web.core.cluster;

/**
 * Host stand-in: the BI platform's ClusterStatusHelper, with only the members the plug-in calls.
 */
public class ClusterStatusHelper {

    /**
     * This host runs as a single node.
     */
    public static boolean isClusterEnv() {
        return false;
    }
}
