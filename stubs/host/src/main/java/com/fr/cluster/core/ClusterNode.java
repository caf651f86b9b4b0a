package com.fr.cluster.core;

/**
 * Host stand-in: the BI platform's ClusterNode, with only the members the plug-in calls.
 */
public class ClusterNode {
    private final String id;

    public ClusterNode(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }
}
