/*
 * Decides which servlet requests in a cluster must be forwarded to the node that owns a chat
 * session, and which node that is. `needRedirect` filters by path. `getKey` pulls the chat session
 * id from the path, a header or a parameter. `getTargetNodeID` looks that id up in a named map
 * from `FineCollections`. `register` and `unregister` add and remove a session's entry in that map
 * as sessions open and close. With no id or no entry, requests stay on the current node. A single
 * instance exists, reached through `getClusterRedirector`.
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
 * AI Conversation cluster redirector
 */
public class FineConversationClusterRedirector implements ConversationClusterRedirector {
    
    /**
     * Name of the `FineCollections` map holding session-to-node entries.
     */
    public static final String AI_CONVERSATION_REDIRECT = "aiConversationRedirect";
    /**
     * Anchor searched for by `normalizePath` to strip any prefix before the agent paths.
     */
    private static final String AI_AGENT_PATH = "/ai/agent";
    private static final String AI_AGENT_CHAT_PATH = "/ai/agent/chat";
    private static final String AI_AGENT_CHAT_PREVIEW_PATH = "/ai/agent/chat/preview";
    private static final String AI_AGENT_INTERRUPT_PATH = "/ai/agent/interrupt";
    
    /**
     * key: chatSessionId
     * value: current node id
     * <pre>
     *
     * --------------------------+-------------------+-----|----->    time axis
     *                       session id1          close session id1
     *              node1  |-------redirect to node1----|
     *                                   session id2    close session id2
     *              node2       ============================|
     * </pre>
     */
    private final FineMap<String, String> sessionIdToNodeId =
            FineCollections.getInstance().getClient().getMap(AI_CONVERSATION_REDIRECT);
    
    /**
     * Private, so `CLUSTER_REDIRECTOR` is the only instance.
     */
    private FineConversationClusterRedirector() {
    }
    
    @Override
    public boolean needRedirect(HttpServletRequest req) {
        // Any exception while reading the path is logged, and the request is handled locally.
        try {
            // 获取请求URL然后判断是否需要转发
            String targetUrl = req.getPathInfo();
            // Without path info nothing is forwarded. The checks below use substring matching, so
            // longer paths containing these fragments also qualify.
            if (StringUtils.isEmpty(targetUrl)) {
                return false;
            }
            // 需要在集群下转发到会话所在节点的接口路径
            return targetUrl.contains("ai/conversation/session") ||
                    targetUrl.contains("/ai/conversation/subject/cache") ||
                    targetUrl.contains("/ai/conversation/force/close") ||
                    targetUrl.contains("/ai/conversation/api") ||
                    targetUrl.contains("/ai/conversation/resume/session") ||
                    targetUrl.contains("/ai/chat/dashboard/asset") ||
                    isAgentRuntimePath(targetUrl);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("redirect error", e);
            return false;
        }
    }
    
    @Override
    public String getKey(HttpServletRequest req) {
        // The resume path or the `chatSessionId` header is tried first. The request parameter is
        // read only if those give an empty value.
        String chatSessionId = getSessionIdInHeaderOrURL(req);
        if (StringUtils.isEmpty(chatSessionId)) {
            chatSessionId = NetworkHelper.getHTTPRequestParameter(req, "chatSessionId");
        }
        
        return chatSessionId;
    }
    
    @Override
    public String getTargetNodeID(String chatSessionId) {
        // No session id means there is no owner to route to, so the current node handles the
        // request.
        if (StringUtils.isEmpty(chatSessionId)) {
            return ClusterBridge.getView().getCurrentId();
        }
        String nodeId = sessionIdToNodeId.get(chatSessionId);
        // A session never registered, or already unregistered, also resolves to the current node.
        if (StringUtils.isEmpty(nodeId)) {
            return ClusterBridge.getView().getCurrentId();
        }
        FineLoggerFactory.getLogger().info("FineConversationClusterRedirector find target, chat session id :{}, node id: {}",
                String.valueOf(chatSessionId), String.valueOf(nodeId));
        return nodeId;
    }
    
    private String getSessionIdInHeaderOrURL(HttpServletRequest req) {
        String targetUrl = req.getPathInfo();
        if (!StringUtils.isEmpty(targetUrl) &&
                targetUrl.contains("/ai/conversation/resume/session")) {
            // The last path segment is taken as the id, e.g. "/ai/conversation/resume/session/abc"
            // gives "abc". `split` drops trailing empty strings, so a trailing slash still yields
            // "abc".
            String[] pathList = targetUrl.split("/");
            return pathList[pathList.length - 1];
        } else {
            // Outside the resume path, the id is expected in a request header.
            return req.getHeader("chatSessionId");
        }
    }
    
    private boolean isAgentRuntimePath(String pathInfo) {
        // After normalizing, only exact matches count. "/x/ai/agent/chat" matches, while
        // "/ai/agent/chat/history" does not.
        String agentPath = normalizePath(pathInfo);
        return StringUtils.equals(agentPath, AI_AGENT_CHAT_PATH) ||
                StringUtils.equals(agentPath, AI_AGENT_CHAT_PREVIEW_PATH) ||
                StringUtils.equals(agentPath, AI_AGENT_INTERRUPT_PATH);
    }

    private String normalizePath(String pathInfo) {
        // Cuts at the first "/ai/agent"; paths without it are compared unchanged and so never
        // match the agent constants.
        int agentPathIndex = pathInfo.indexOf(AI_AGENT_PATH);
        if (agentPathIndex < 0) {
            return pathInfo;
        }
        return pathInfo.substring(agentPathIndex);
    }
    
    @Override
    public void register(String chatSessionId) {
        // Binds the session to the node running this call, so it must be called on the node that
        // actually holds the session.
        String currentId = ClusterBridge.getView().getCurrentId();
        FineLoggerFactory.getLogger().info("FineConversationClusterRedirector register session: {}, current id :{}", chatSessionId, currentId);
        sessionIdToNodeId.put(chatSessionId, currentId);
    }
    
    @Override
    public void unregister(String chatSessionId) {
        FineLoggerFactory.getLogger().info("FineConversationClusterRedirector unregister session: {}", chatSessionId);
        // Once removed, later lookups for this id fall back to the current node.
        sessionIdToNodeId.remove(chatSessionId);
    }
    
    /**
     * Created eagerly when the class loads; callers obtain it via `getClusterRedirector`.
     */
    private static final ConversationClusterRedirector CLUSTER_REDIRECTOR = new FineConversationClusterRedirector();
    
    public static ConversationClusterRedirector getClusterRedirector() {
        return CLUSTER_REDIRECTOR;
    }
}
