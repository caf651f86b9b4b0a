/*
 * Routes conversation requests to the node that holds their chat session. needRedirect picks
 * requests by path. findTargetNodeId looks up the owning node in a map from chat session id to
 * node id. register and unregister fill that map as sessions open and close. One instance is
 * shared through getClusterRedirector.
 */
package com.solberix.plugin.conversation.cluster.redirect;

import com.fr.cluster.ClusterBridge;
import com.fr.collections.FineCollections;
import com.fr.collections.api.FineMap;
import com.fr.data.NetworkHelper;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Description 集群重定向
 **/
public class FineConversationClusterRedirector implements ConversationClusterRedirector {

    public static final String AI_CONVERSATION_REDIRECT = "aiConversationRedirect";

    /**
     * Captured once, when the singleton is built.
     */
    private final String currentNodeId = ClusterBridge.getView().getCurrent().getID();
    /**
     * Obtained under the AI_CONVERSATION_REDIRECT name from the collections client.
     */
    private final FineMap<String, String> sessionIdToNodeId = FineCollections.getInstance().getClient().getMap(AI_CONVERSATION_REDIRECT);

    private FineConversationClusterRedirector() {
    }

    @Override
    public boolean needRedirect(HttpServletRequest request) {

        try {
            String pathInfo = request.getPathInfo();
            if (StringUtils.isEmpty(pathInfo)) {
                return false;
            }
            // Matches by substring, so any path containing one of these fragments, including
            // deeper paths, is selected.
            return pathInfo.contains("ai/conversation/session") || pathInfo.contains("/ai/conversation/subject/cache") || pathInfo.contains("/ai/conversation/force/close") || pathInfo.contains("/ai/conversation/api");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("redirect error", e);
            return false;
        }

    }

    @Override
    public String findTargetNodeId(HttpServletRequest request) {
        // The header takes precedence; the request parameter is read only when the header is
        // empty.
        String chatSessionId = request.getHeader("chatSessionId");
        if (StringUtils.isEmpty(chatSessionId)) {
            chatSessionId = NetworkHelper.getHTTPRequestParameter(request, "chatSessionId");
        }
        String nodeId = sessionIdToNodeId.get(chatSessionId);
        // A missing id or node is only logged; the null or empty node id is still returned to the
        // caller.
        if (StringUtils.isEmpty(chatSessionId) || StringUtils.isEmpty(nodeId)) {
            FineLoggerFactory.getLogger().error("sessionId is empty, uri: {}, chat session id :{}, node id: {}", request.getRequestURI(), String.valueOf(chatSessionId), String.valueOf(nodeId));
        }
        FineLoggerFactory.getLogger().info("FineConversationClusterRedirector find target, chat session id :{}, node id: {}",
                String.valueOf(chatSessionId), String.valueOf(nodeId));

        return nodeId;
    }

    @Override
    public void register(String chatSessionId) {
        FineLoggerFactory.getLogger().info("FineConversationClusterRedirector register session: {}, current id :{}", chatSessionId, currentNodeId);
        // put replaces any earlier entry, so the node that registered a session id last owns it.
        sessionIdToNodeId.put(chatSessionId, currentNodeId);
    }

    @Override
    public void unregister(String chatSessionId) {
        FineLoggerFactory.getLogger().info("FineConversationClusterRedirector unregister session: {}", chatSessionId);
        sessionIdToNodeId.remove(chatSessionId);
    }

    public static ConversationClusterRedirector getClusterRedirector() {
        return CLUSTER_REDIRECTOR;
    }

    /**
     * Built when the class loads, so ClusterBridge and FineCollections must be available then.
     */
    private static final ConversationClusterRedirector CLUSTER_REDIRECTOR = new FineConversationClusterRedirector();
}
