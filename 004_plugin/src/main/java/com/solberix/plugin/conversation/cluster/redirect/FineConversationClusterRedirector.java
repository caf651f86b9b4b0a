/*
 * Routes conversation requests to the node that owns their chat session. register stores
 * chatSessionId to this node's id in a map fetched by name from the collections client, and
 * unregister removes that entry. findTargetNodeId reads the entry back for requests whose path
 * needRedirect matched. The single instance is built when the class loads, so the cluster view and
 * the collections client must already be available at that point.
 */
package com.solberix.plugin.conversation.cluster.redirect;

import com.fr.cluster.ClusterBridge;
import com.fr.collections.FineCollections;
import com.fr.collections.api.FineMap;
import com.fr.data.NetworkHelper;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import javax.servlet.http.HttpServletRequest;

public class FineConversationClusterRedirector implements ConversationClusterRedirector {

    public static final String AI_CONVERSATION_REDIRECT = "aiConversationRedirect";
    private final String currentNodeId;
    private final FineMap<String, String> sessionIdToNodeId;

    private FineConversationClusterRedirector() {
        // Captured once, so every session registered through this instance is mapped to this id.
        currentNodeId = ClusterBridge.getView().getCurrent().getID();
        // Keyed by chat session id and valued by node id; findTargetNodeId can only return an
        // owner that register put here.
        sessionIdToNodeId = FineCollections.getInstance().getClient().getMap(AI_CONVERSATION_REDIRECT);
    }

    @Override
    public boolean needRedirect(HttpServletRequest request) {
        try {
            String pathInfo = request.getPathInfo();
            if (StringUtils.isEmpty(pathInfo)) {
                return false;
            }
            // Plain substring matching, so a path such as /ai/conversation/session/open is routed
            // while /ai/conversation/list is not. Any exception is logged and treated as no
            // redirect.
            return pathInfo.contains("ai/conversation/session") || pathInfo.contains("/ai/conversation/subject/cache") ||
                    pathInfo.contains("/ai/conversation/force/close");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("redirect error", e);
            return false;
        }
    }

    @Override
    public String findTargetNodeId(HttpServletRequest request) {
        // The header wins; the request parameter is consulted only when the header is missing or
        // empty.
        String chatSessionId = request.getHeader("chatSessionId");
        if (StringUtils.isEmpty(chatSessionId)) {
            chatSessionId = NetworkHelper.getHTTPRequestParameter(request, "chatSessionId");
        }
        String nodeId = sessionIdToNodeId.get(chatSessionId);
        // A missing id or owner is only logged, and the possibly null node id is still returned to
        // the caller.
        if (StringUtils.isEmpty(chatSessionId) || StringUtils.isEmpty(nodeId)) {
            FineLoggerFactory.getLogger().error("sessionId is empty, uri: {}, chat session id :{}, node id: {}", request.getRequestURI(),
                    String.valueOf(chatSessionId), String.valueOf(nodeId));
        }
        FineLoggerFactory.getLogger().info("FineConversationClusterRedirector find target, chat session id :{}, node id: {}",
                String.valueOf(chatSessionId), String.valueOf(nodeId));
        return nodeId;
    }

    @Override
    public void register(String chatSessionId) {
        FineLoggerFactory.getLogger().info("FineConversationClusterRedirector register session: {}, current id :{}",
                chatSessionId, currentNodeId);
        // Registering the same id again overwrites its owner, so the last node to register it
        // wins.
        sessionIdToNodeId.put(chatSessionId, currentNodeId);
    }

    @Override
    public void unregister(String chatSessionId) {
        FineLoggerFactory.getLogger().info("FineConversationClusterRedirector unregister session: {}", chatSessionId);
        sessionIdToNodeId.remove(chatSessionId);
    }

    private static final ConversationClusterRedirector CLUSTER_REDIRECTOR = new FineConversationClusterRedirector();

    public static ConversationClusterRedirector getClusterRedirector() {
        return CLUSTER_REDIRECTOR;
    }
}
