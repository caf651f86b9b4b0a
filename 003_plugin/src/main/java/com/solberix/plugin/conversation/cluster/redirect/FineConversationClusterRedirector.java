/*
 * Routes conversation and agent requests to the cluster node that owns their chat session. Session
 * listeners call register and unregister, which put or remove the session id with this node's id
 * in a map fetched by name. The forward provider then calls needRedirect on each request, getKey
 * to pull the session id, and getTargetNodeID to look it up. An empty or unknown key resolves to
 * the current node, so the request is served locally.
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
    private static final String AI_AGENT_PATH = "/ai/agent";
    private static final String AI_AGENT_CHAT_PATH = "/ai/agent/chat";
    private static final String AI_AGENT_CHAT_PREVIEW_PATH = "/ai/agent/chat/preview";
    private static final String AI_AGENT_INTERRUPT_PATH = "/ai/agent/interrupt";

    private final String currentNodeId;

    // chat session id <--> current node id
    private final FineMap<String, String> sessionIdToNodeId;

    private FineConversationClusterRedirector() {
        // The singleton is built at class initialization, so the cluster view and collections
        // client must be usable when this class is first touched.
        this.currentNodeId = ClusterBridge.getView().getCurrent().getID();
        this.sessionIdToNodeId = FineCollections.getInstance().getClient().getMap(AI_CONVERSATION_REDIRECT);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean needRedirect(HttpServletRequest httpServletRequest) {
        try {
            String path = httpServletRequest.getPathInfo();
            if (StringUtils.isEmpty(path)) {
                return false;
            }
            // Conversation paths match by substring anywhere in the path, while agent paths must
            // match exactly after normalization in isAgentRuntimePath.
            return path.contains("ai/conversation/session")
                    || path.contains("/ai/conversation/subject/cache")
                    || path.contains("/ai/conversation/force/close")
                    || path.contains("/ai/conversation/api")
                    || path.contains("/ai/conversation/resume/session")
                    || path.contains("/ai/chat/dashboard/asset")
                    || isAgentRuntimePath(path);
        } catch (Exception e) {
            // Any failure while inspecting the request leaves it on this node instead of breaking
            // the forward decision.
            FineLoggerFactory.getLogger().warn("redirect error", e);
            return false;
        }
    }

    @Override
    public String getKey(HttpServletRequest httpServletRequest) {
        // The header, or for resume URLs the last path segment, wins; the chatSessionId request
        // parameter is only a fallback when that is empty.
        String chatSessionId = getSessionIdInHeaderOrURL(httpServletRequest);
        if (StringUtils.isEmpty(chatSessionId)) {
            chatSessionId = NetworkHelper.getHTTPRequestParameter(httpServletRequest, "chatSessionId");
        }
        return chatSessionId;
    }

    @Override
    public String getTargetNodeID(String key) {
        // An empty key, including the empty string the provider substitutes for null, keeps the
        // request local.
        if (StringUtils.isEmpty(key)) {
            return currentNodeId;
        }
        String nodeId = this.sessionIdToNodeId.get(key);
        if (StringUtils.isEmpty(nodeId)) {
            // on current node
            return currentNodeId;
        }
        FineLoggerFactory.getLogger().info("FineConversationClusterRedirector find target, chat session id :{}, node id: {}", String.valueOf(key), String.valueOf(nodeId));
        return nodeId;
    }

    private String getSessionIdInHeaderOrURL(HttpServletRequest httpServletRequest) {
        String path = httpServletRequest.getPathInfo();
        if (!StringUtils.isEmpty(path) && path.contains("/ai/conversation/resume/session")) {
            // For example, /ai/conversation/resume/session/abc123 splits into segments ending in
            // abc123, which is returned as the session id.
            String[] pathArray = path.split("/");
            return pathArray[pathArray.length - 1];
        }
        return httpServletRequest.getHeader("chatSessionId");
    }

    private boolean isAgentRuntimePath(String path) {
        // For example, /v1/ai/agent/chat normalizes to /ai/agent/chat and matches, while
        // /v1/ai/agent/chat/other does not, since the comparison is exact.
        String normalizedPath = normalizePath(path);
        return StringUtils.equals(normalizedPath, AI_AGENT_CHAT_PATH)
                || StringUtils.equals(normalizedPath, AI_AGENT_CHAT_PREVIEW_PATH)
                || StringUtils.equals(normalizedPath, AI_AGENT_INTERRUPT_PATH);
    }

    private String normalizePath(String path) {
        // Drops everything before the first /ai/agent so a servlet prefix does not affect the
        // match; a path without it is returned unchanged and then equals none of the agent
        // constants.
        int agentPathIndex = path.indexOf(AI_AGENT_PATH);
        if (agentPathIndex < 0) {
            return path;
        }
        return path.substring(agentPathIndex);
    }

    @Override
    public void register(String chatSessionId) {
        FineLoggerFactory.getLogger().info("FineConversationClusterRedirector register session: {}, current id :{}", chatSessionId, currentNodeId);
        // A repeated register overwrites the entry, so the last node to open the session owns it.
        this.sessionIdToNodeId.put(chatSessionId, currentNodeId);
    }

    @Override
    public void unregister(String chatSessionId) {
        FineLoggerFactory.getLogger().info("FineConversationClusterRedirector unregister session: {}", chatSessionId);
        this.sessionIdToNodeId.remove(chatSessionId);
    }

    /**
     * Single instance shared by the session listeners and the forward provider, created when the
     * class initializes.
     */
    private static final ConversationClusterRedirector CLUSTER_REDIRECTOR = new FineConversationClusterRedirector();

    public static ConversationClusterRedirector getClusterRedirector() {
        return CLUSTER_REDIRECTOR;
    }
}
