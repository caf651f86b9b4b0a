/*
 * Decides whether an MCP request on the fixed path is handled on this node or forwarded to the
 * cluster node that owns its session. Returning true lets the request continue locally. False
 * means it was forwarded elsewhere, or failed and got a 503 status on the response.
 */
package com.solberix.plugin.conversation.prehandle;

import com.solberix.config.SystemConfigManager;
import com.solberix.plugin.conversation.cluster.redirect.ConversationClusterRedirector;
import com.solberix.plugin.conversation.cluster.redirect.FineConversationClusterRedirector;
import com.fr.decision.fun.impl.AbstractRequestPreHandleProvider;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.web.core.cluster.ClusterRedirectService;
import com.fr.web.core.cluster.ClusterStatusHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 让/ai/mcp请求可以通过集群转发到对应机器，根据sessionId找到对应机器并进行转发。
 */
public class McpClusterRequestPreHandleProvider extends AbstractRequestPreHandleProvider {
    private static final String AI_MCP_PATH = "/ai/mcp";
    private static final String MCP_SESSION_ID_HEADER = "X-Session-Id";
    /**
     * Resolved once per provider instance and used to map a session id to a node id.
     */
    private final ConversationClusterRedirector redirector = FineConversationClusterRedirector.getClusterRedirector();

    @Override
    public boolean accept(HttpServletRequest request) {
        return StringUtils.equals(AI_MCP_PATH, request.getPathInfo());
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response) {
        String sessionId = null;
        String targetNodeId = null;
        try {
            // Outside a cluster, or when the cluster setting is switched off, there is no other
            // node to forward to, so the request continues locally.
            if (!ClusterStatusHelper.isClusterEnv() || SystemConfigManager.getSystemConfig().getCloseSpiderCluster()) {
                return true;
            }
            sessionId = request.getHeader(MCP_SESSION_ID_HEADER);
            targetNodeId = redirector.getTargetNodeID(sessionId);
            // A missing header or unknown session yields no target node. This is logged and the
            // request falls back to local handling rather than being rejected.
            if (StringUtils.isEmpty(targetNodeId)) {
                FineLoggerFactory.getLogger().error("Handle MCP request locally because target node id is empty, sessionId={}", sessionId);
                return true;
            }

            boolean redirected = ClusterRedirectService.getInstance().tryRedirectToNode(targetNodeId, request, response);
            // Inverted on purpose. After a redirect the response has been produced by another
            // node, so false stops local handling. If no redirect was done, true lets this node
            // serve the request.
            return !redirected;
        } catch (Exception e) {
            // Any exception, whether from reading config, the lookup or the redirect, ends the
            // request with 503 Service Unavailable. sessionId and targetNodeId are logged as far
            // as they were set, so a null shows which step was not reached.
            FineLoggerFactory.getLogger().error("MCP cluster redirect failed, sessionId={}, targetNodeId={}", sessionId, targetNodeId, e);
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return false;
        }
    }
}
