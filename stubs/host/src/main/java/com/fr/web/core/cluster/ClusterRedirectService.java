package com.fr.web.core.cluster;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's ClusterRedirectService, with only the members the plug-in calls.
 */
public class ClusterRedirectService {

    private static final ClusterRedirectService INSTANCE = new ClusterRedirectService();

    public static ClusterRedirectService getInstance() {
        return INSTANCE;
    }

    /**
     * This host runs as a single node, so there is no other node to send the request to.
     *
     * @return false: the request was not redirected
     */
    public boolean tryRedirectToNode(String nodeId, HttpServletRequest request, HttpServletResponse response) {
        return false;
    }
}
