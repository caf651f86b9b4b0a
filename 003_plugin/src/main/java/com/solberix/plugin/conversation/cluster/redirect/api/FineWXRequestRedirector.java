/*
 * Routes WeCom robot message callbacks to the cluster node that is serving the message's stream. A
 * listener registers a stream id against this node when a stream starts and removes it when it
 * finishes. For each POST to the wx API path, getKey reads and caches the request body, decrypts
 * it with the token and AES key of the robot named by the URI's last segment, and returns the
 * stream id of stream-type messages. getTargetNodeID looks that id up and otherwise keeps the
 * request on this node.
 */
package com.solberix.plugin.conversation.cluster.redirect.api;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.ai.base.im.wx.crypt.WXJsonMessageCrypt;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.bean.config.im.WeComRobotParams;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.fr.cluster.ClusterBridge;
import com.fr.collections.FineCollections;
import com.fr.collections.api.FineMap;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class FineWXRequestRedirector implements WXRequestRedirector {

    public static final String AI_WE_COM_ROBOT_REQUEST_REDIRECT = "aiWeComRobotRequestRedirect";

    // current node ID
    private final String currentNodeId;

    // stream id <--> node ID
    private final FineMap<String, String> streamIdToNodeId;

    /**
     * Used by parseRequestBody to find the robot configuration named in the request URI.
     */
    private final ConversationConfigService conversationConfigService;

    private FineWXRequestRedirector() {
        this.currentNodeId = ClusterBridge.getView().getCurrent().getID();
        this.streamIdToNodeId = FineCollections.getInstance().getClient().getMap(AI_WE_COM_ROBOT_REQUEST_REDIRECT);
        // Fetched from ConversationContext when the singleton is created at class initialization,
        // so that context must already hold the bean.
        this.conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean needRedirect(HttpServletRequest httpServletRequest) {
        try {
            String path = httpServletRequest.getPathInfo();
            // Only POST requests whose path contains the wx API path are considered; any other
            // method, or a failure while reading the request, keeps it local.
            if (StringUtils.isEmpty(path)) {
                return false;
            }
            // is msg API request
            return path.contains("/v1/ai/chat/dashboard/api/wx")
                    && StringUtils.equals(httpServletRequest.getMethod(), "POST");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("redirect error", e);
            return false;
        }
    }

    @Override
    public String getKey(HttpServletRequest httpServletRequest) {
        try {
            String body;
            // A servlet body can be read only once, so it is stored in the cachedHttpRequestBody
            // attribute and reused whenever the body is needed again for the same request.
            if (httpServletRequest.getAttribute("cachedHttpRequestBody") != null) {
                body = httpServletRequest.getAttribute("cachedHttpRequestBody").toString();
                FineLoggerFactory.getLogger().info("FineDashboardAPIRedirector get request body from cache: {}", body);
            } else {
                // Lines are joined with no separator, so line breaks in the body are dropped.
                body = httpServletRequest.getReader().lines().collect(Collectors.joining());
                httpServletRequest.setAttribute("cachedHttpRequestBody", body);
                FineLoggerFactory.getLogger().info("FineDashboardAPIRedirector get request body from reader: {}", body);
            }
            JSONObject wxMessageJSON = parseRequestBody(httpServletRequest, body);
            // Only stream messages carry an id to route by; other types return null, which the
            // provider turns into an empty key and the current node.
            if (!StringUtils.equals(wxMessageJSON.getString("msgtype"), "stream")) {
                return null;
            }
            return wxMessageJSON.getJSONObject("stream").getString("id");
        } catch (IOException | RuntimeException e) {
            // Read, decrypt, config lookup and cast failures all end here, so an unparseable
            // callback is served on this node.
            FineLoggerFactory.getLogger().warn("find target node id error", e);
            return null;
        }
    }

    @Override
    public String getTargetNodeID(String key) {
        if (StringUtils.isEmpty(key)) {
            return currentNodeId;
        }
        String node = this.streamIdToNodeId.get(key);
        FineLoggerFactory.getLogger().info("FineDashboardAPIRedirector find target node id: {} for stream id: {}", node, key);
        // A stream with no entry, such as one already unregistered, is handled on the current
        // node.
        return node != null ? node : currentNodeId;
    }

    @Override
    public void register(String streamId) {
        FineLoggerFactory.getLogger().info("FineDashboardAPIRedirector register stream id: {}, current id :{}", streamId, currentNodeId);
        this.streamIdToNodeId.put(streamId, currentNodeId);
    }

    @Override
    public void unregister(String streamId) {
        FineLoggerFactory.getLogger().info("FineDashboardAPIRedirector unregister stream id: {}", streamId);
        this.streamIdToNodeId.remove(streamId);
    }

    /**
     * The robot id is the last URI segment, e.g. /decision/v1/ai/chat/dashboard/api/wx/r1 yields
     * r1; its config must hold WeComRobotParams, and msg_signature, timestamp and nonce come from
     * the query string for decryption.
     */
    private JSONObject parseRequestBody(HttpServletRequest httpServletRequest, String body) {
        String requestURI = httpServletRequest.getRequestURI();
        // try decrypt
        String[] uriParts = requestURI.split("/");
        String id = uriParts[uriParts.length - 1];
        FineLoggerFactory.getLogger().info("[FineWXRequestRedirector] get we com request, url id: {}", id);
        IMRobotConfigBean robotConfig = conversationConfigService.getIMRobotConfigById(id);
        WeComRobotParams weComRobotParams = (WeComRobotParams) robotConfig.getImRobotParams();
        String token = weComRobotParams.getToken();
        String encodingAesKey = weComRobotParams.getAesKey();
        String corpId = "";
        WXJsonMessageCrypt wxCrypt = new WXJsonMessageCrypt(token, encodingAesKey, corpId);
        String msgSignature = httpServletRequest.getParameter("msg_signature");
        String timestamp = httpServletRequest.getParameter("timestamp");
        String nonce = httpServletRequest.getParameter("nonce");
        String decryptedMessage = wxCrypt.DecryptMsg(msgSignature, timestamp, nonce, body);
        return JSONObject.parseObject(decryptedMessage);
    }

    /**
     * One instance shared by WXRequestRedirectListener and WXRequestRedirectProvider.
     */
    private static final WXRequestRedirector CLUSTER_REDIRECTOR = new FineWXRequestRedirector();

    public static WXRequestRedirector getClusterRedirector() {
        return CLUSTER_REDIRECTOR;
    }
}
