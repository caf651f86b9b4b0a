/*
 * Base for IM robots that answer incoming messages as streamed replies, keeping per-stream state
 * in concurrent maps keyed by stream id: a response buffer, a completion flag, the caller's
 * authority and a dashboard session id. beforeExecuteTask creates all of these entries and
 * afterExecuteTask removes them, so every task must call both, in that order, or the entries stay
 * behind. preprocessMessage parses a decrypted message, keeps only text and stream types, and
 * drops repeats by message id. A message id stays blocked until cleanProcessingMessageId is
 * called, which is separate from afterExecuteTask. buildStreamMessageResponse builds the stream
 * JSON that is sent back.
 */
package com.solberix.plugin.ai.base.im.wx;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.solberix.base.concurrent.ConcurrentHashSet;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.im.IMMessageResponseDTO;
import com.solberix.plugin.ai.base.dto.im.WXMessageRequestDTO;
import com.solberix.plugin.ai.base.dto.im.WXMessageType;
import com.solberix.plugin.ai.base.im.wx.crypt.WXJsonMessageCrypt;
import com.solberix.plugin.ai.base.im.wx.listener.FineWXAgentListenerManager;
import com.solberix.plugin.ai.base.im.wx.listener.WXRequestListener;
import com.solberix.plugin.chat.dashboard.service.DashboardSessionService;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.bean.config.im.IMRobotType;
import com.solberix.plugin.conversation.bean.config.im.WeComRobotParams;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.copilot.CopilotUtils;
import com.fr.stable.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractWXRobot implements WXRobot {
    private final String id;

    /**
     * Ids of messages now being handled; while an id is here, a second delivery of the same
     * message is dropped by preprocessMessage.
     */
    private final Set<String> processingMessageIds = new ConcurrentHashSet<>();


    /**
     * Holds false while a stream's answer is in progress; an entry exists only between
     * beforeExecuteTask and afterExecuteTask.
     */
    protected final Map<String, Boolean> messageStatusMap = new ConcurrentHashMap<>();
    private final Map<String, IMMessageResponseDTO> messageResponseBuffer = new ConcurrentHashMap<>();

    private final Map<String, UserAuthority> messageUserAuthoritymap = new ConcurrentHashMap<>();

    /**
     * This is the singleton manager's own list, not a copy, so listeners registered after this
     * robot is built are still notified.
     */
    private final List<WXRequestListener> wxRequestListeners = FineWXAgentListenerManager.getListenerManager().getListeners();

    /**
     * Maps stream id to the dashboard session opened for it, so afterExecuteTask can close the
     * right session.
     */
    private final Map<String, String> sessionIdMap = new ConcurrentHashMap<>();

    protected final DashboardSessionService dashboardSessionService = ConversationContext.getBean(DashboardSessionService.class);

    protected final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);

    public AbstractWXRobot(String id) {
        this.id = id;
    }

    @Override
    public String verifyURL(String msgSignature, String timestamp, String nonce, String echoStr, IMRobotType robotType, String id) {
        IMRobotConfigBean robotConfig = conversationConfigService.getIMRobotConfigById(id);
        WeComRobotParams weComRobotParams = (WeComRobotParams) robotConfig.getImRobotParams();
        String token = weComRobotParams.getToken();
        String encodingAesKey = weComRobotParams.getAesKey();
        String corpId = "";
        WXJsonMessageCrypt crypt = new WXJsonMessageCrypt(token, encodingAesKey, corpId);
        return crypt.VerifyURL(msgSignature, timestamp, nonce, echoStr);
    }

    @Override
    public String getAccessToken() {
        return "";
    }

    @Override
    public String getId() {
        return id;
    }


    /**
     * Listeners get onStart before any state exists. Each call opens a new random session, so
     * calling twice with one streamId replaces the recorded session id and the first session is
     * never closed here.
     */
    protected void beforeExecuteTask(String streamId, UserAuthority userAuthority) {
        wxRequestListeners.forEach(listener -> listener.onStart(streamId));
        messageResponseBuffer.put(streamId, new IMMessageResponseDTO());
        messageStatusMap.put(streamId, false);
        messageUserAuthoritymap.put(streamId, userAuthority);
        String sessionId = UUID.randomUUID().toString();
        dashboardSessionService.openSession(sessionId, userAuthority);
        sessionIdMap.put(streamId, sessionId);
    }

    /**
     * The session is closed before its mapping is removed, because closeSession needs the id from
     * sessionIdMap. processingMessageIds is left as is.
     */
    protected void afterExecuteTask(String streamId) {
        wxRequestListeners.forEach(listener -> listener.onFinish(streamId));
        messageResponseBuffer.remove(streamId);
        messageStatusMap.remove(streamId);
        messageUserAuthoritymap.remove(streamId);
        dashboardSessionService.closeSession(sessionIdMap.get(streamId));
        sessionIdMap.remove(streamId);
    }

    protected String getSessionId(String messageId) {
        return sessionIdMap.get(messageId);
    }

    /**
     * A missing entry counts as complete. For example, after afterExecuteTask has removed the
     * stream, this returns true, and before that it returns the stored flag.
     */
    protected boolean isMessageComplete(String messageId) {
        Boolean status = messageStatusMap.get(messageId);
        if (status == null) {
            return true;
        }
        return status;
    }

    protected IMMessageResponseDTO getMessageResponseBuffer(String streamId) {
        return messageResponseBuffer.get(streamId);
    }

    protected void cleanProcessingMessageId(String messageId) {
        processingMessageIds.remove(messageId);
    }

    protected UserAuthority getMessageUserAuthority(String streamId) {
        return messageUserAuthoritymap.get(streamId);
    }


    /**
     * Builds a new crypt from the stored config of robot id on every call, with the same lookup
     * and cast as verifyURL.
     */
    protected WXJsonMessageCrypt buildJsonMessageCrypt(String id) {
        IMRobotConfigBean robotConfig = conversationConfigService.getIMRobotConfigById(id);
        WeComRobotParams weComRobotParams = (WeComRobotParams) robotConfig.getImRobotParams();
        String token = weComRobotParams.getToken();
        String encodingAesKey = weComRobotParams.getAesKey();
        String corpId = "";
        return new WXJsonMessageCrypt(token, encodingAesKey, corpId);
    }

    /**
     * Returns null to mean "ignore". This happens for types other than text or stream, for an id
     * already in progress, and for a stream message whose stream has no status entry (never
     * started or already finished).
     */
    protected WXMessageRequestDTO preprocessMessage(String decryptedMessage) {
        WXMessageRequestDTO messageRequest = CopilotUtils.parse(decryptedMessage, WXMessageRequestDTO.class);
        // valueOf throws IllegalArgumentException for an unknown type name instead of returning
        // null.
        WXMessageType messageType = WXMessageType.valueOf(messageRequest.getMessageType().toUpperCase());
        // 不是文本或流式消息，不进行处理
        if (messageType != WXMessageType.TEXT && messageType != WXMessageType.STREAM) {
            return null;
        }
        String messageId = messageRequest.getMessageId();
        // 该消息已经在处理中，不进行处理
        if (processingMessageIds.contains(messageId)) {
            return null;
        }
        if (messageType == WXMessageType.STREAM) {
            // Stream messages are accepted only while the stream is tracked, that is, between
            // beforeExecuteTask and afterExecuteTask.
            if (!messageStatusMap.containsKey(messageRequest.getStream().getId())) {
                return null;
            }
            // add is atomic, so if two threads both pass the contains check above, only one gets
            // true; the other returns null here.
            if (!processingMessageIds.add(messageId)) {
                return null;
            }
        } else {//messageType==WXMessageType.TEXT
            if (!processingMessageIds.add(messageId)) {
                return null;
            }
            String chatType = messageRequest.getChatType();
            String content = messageRequest.getText().getContent();
            if (StringUtils.equals(chatType, "group")) {
                // Removes a leading mention and the spaces after it in group chats, for example
                // "@bot   show sales" becomes "show sales"; text not starting with @ is unchanged.
                messageRequest.getText().setContent(content.replaceFirst("^@[^\\s]+\\s*", ""));
            }
        }
        return messageRequest;
    }

    /**
     * For streamId "s1", finish false and content "Hi", the result is a JSON object with msgtype
     * "stream" and a nested stream object holding id "s1", finish false and content "Hi".
     */
    protected String buildStreamMessageResponse(String streamId, boolean finish, String content) {
        JSONObject streamDataJson = new JSONObject();
        streamDataJson.put("id", streamId);
        streamDataJson.put("finish", finish);
        streamDataJson.put("content", content);

        JSONObject sRespDataJson = new JSONObject();
        sRespDataJson.put("msgtype", "stream");
        sRespDataJson.put("stream", streamDataJson);

        return sRespDataJson.toJSONString(new JSONWriter.Feature[0]);
    }
}
