/*
 * Base Feishu robot that keeps per-message bookkeeping and wraps the Feishu SDK client for user
 * lookup, card creation, message sending and card updates. The bookkeeping needs beforeExecuteTask
 * to run for a message id before afterExecuteTask. The first marks the id in progress, gives it an
 * empty response buffer and opens a dashboard session under a fresh UUID. The second undoes all
 * three. The three maps are concurrent and keyed by message id, so several messages can be in
 * flight at once, and the client's base URL is resolved once, in the constructor.
 */
package com.solberix.plugin.ai.base.im.feishu;

import com.solberix.base.concurrent.ConcurrentHashSet;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.im.IMMessageResponseDTO;
import com.solberix.plugin.ai.base.im.provider.FineImPlatformBaseUrlResolver;
import com.solberix.plugin.chat.dashboard.service.DashboardSessionService;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.lark.oapi.Client;
import com.lark.oapi.core.request.RequestOptions;
import com.lark.oapi.service.cardkit.v1.model.ContentCardElementReq;
import com.lark.oapi.service.cardkit.v1.model.ContentCardElementReqBody;
import com.lark.oapi.service.cardkit.v1.model.ContentCardElementResp;
import com.lark.oapi.service.cardkit.v1.model.CreateCardReq;
import com.lark.oapi.service.cardkit.v1.model.CreateCardReqBody;
import com.lark.oapi.service.cardkit.v1.model.CreateCardResp;
import com.lark.oapi.service.cardkit.v1.model.SettingsCardReq;
import com.lark.oapi.service.cardkit.v1.model.SettingsCardReqBody;
import com.lark.oapi.service.cardkit.v1.model.SettingsCardResp;
import com.lark.oapi.service.contact.v3.model.GetUserReq;
import com.lark.oapi.service.contact.v3.model.GetUserResp;
import com.lark.oapi.service.im.v1.model.CreateMessageReq;
import com.lark.oapi.service.im.v1.model.CreateMessageReqBody;
import com.lark.oapi.service.im.v1.model.CreateMessageResp;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractFeiShuRobot implements FeiShuRobot {

    /**
     * Identifier returned by getId, fixed at construction.
     */
    private final String id;
    private final Client client;
    /**
     * Holds message ids between beforeExecuteTask and afterExecuteTask, and isDuplicateMessage
     * reads it, so an id counts as a duplicate only while it is still being processed, not after
     * it has finished.
     */
    private final Set<String> processingMessageIds = new ConcurrentHashSet<>();
    /**
     * Per-message response object, created empty in beforeExecuteTask and dropped in
     * afterExecuteTask.
     */
    private final Map<String, IMMessageResponseDTO> messageResponseBuffer = new ConcurrentHashMap<>();
    /**
     * Maps a message id to the dashboard session opened for it, so afterExecuteTask can close that
     * same session.
     */
    private final Map<String, String> sessionIdMap = new ConcurrentHashMap<>();

    /**
     * Fetched from the context when each robot instance is created, so the bean must already be
     * available at construction time.
     */
    protected final DashboardSessionService dashboardSessionService = ConversationContext.getBean(DashboardSessionService.class);
    protected final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);

    public AbstractFeiShuRobot(String id, String appId, String appSecret) {
        this.id = id;
        // A fresh resolver picks the highest-priority valid provider origin for Feishu, or the
        // public default, and the client keeps that URL for its whole lifetime; later provider
        // changes do not reach an existing robot.
        String baseUrl = new FineImPlatformBaseUrlResolver().resolve().getFeishuBaseUrl();
        this.client = new Client.Builder(appId, appSecret)
                .openBaseUrl(baseUrl)
                .build();
    }

    @Override
    public String getAccessToken() {
        return "";
    }

    @Override
    public String getId() {
        return this.id;
    }

    protected void beforeExecuteTask(String messageId, UserAuthority userAuthority) {
        // 标记为处理中
        processingMessageIds.add(messageId);
        // 初始化消息结果
        messageResponseBuffer.put(messageId, new IMMessageResponseDTO());
        // 打开会话
        String sessionId = UUID.randomUUID().toString();
        // Each message gets its own random session id, so two messages from the same user never
        // share a dashboard session.
        dashboardSessionService.openSession(sessionId, userAuthority);
        // 存储会话ID
        sessionIdMap.put(messageId, sessionId);
    }

    /**
     * Reverses beforeExecuteTask; the session id is read and the session closed before the mapping
     * is removed, since removing it first would leave no id to close.
     */
    protected void afterExecuteTask(String messageId) {
        // 标记为处理结束
        processingMessageIds.remove(messageId);
        // 删除初始化消息结果
        messageResponseBuffer.remove(messageId);
        // 关闭会话
        dashboardSessionService.closeSession(sessionIdMap.get(messageId));
        // 移除会话ID
        sessionIdMap.remove(messageId);
    }

    /**
     * Returns null for a message id with no open task, that is, before beforeExecuteTask or after
     * afterExecuteTask.
     */
    protected String getSessionId(String messageId) {
        return sessionIdMap.get(messageId);
    }

    /**
     * Reads the map that beforeExecuteTask fills by message id, so the argument must be that id;
     * the result is empty when no task is open for it.
     */
    protected Optional<IMMessageResponseDTO> getMessageResponseBuffer(String streamId) {
        return Optional.ofNullable(messageResponseBuffer.get(streamId));
    }

    protected boolean isDuplicateMessage(String messageId) {
        return processingMessageIds.contains(messageId);
    }

    /**
     * Delegates entirely to the template, passing the quoted text first and the output text
     * second.
     */
    protected String createCardJson(FeiShuCardTemplate template, String quoteContent, String outputContent) {
        return template.format(quoteContent, outputContent);
    }

    protected GetUserResp getUser(String userIdType, String userId) throws Exception {
        GetUserReq req = GetUserReq.newBuilder()
                .userId(userId)
                .userIdType(userIdType)
                .build();
        // Looks the user up by the given id type, using default request options.
        return client.contact().v3().user().get(req, RequestOptions.newBuilder().build());
    }

    protected CreateCardResp createCard(String type, String cardJson) throws Exception {
        CreateCardReq cardReq = CreateCardReq.newBuilder()
                .createCardReqBody(CreateCardReqBody.newBuilder()
                        .type(type)
                        .data(cardJson)
                        .build())
                .build();
        // The type and card JSON go into the request body unchanged, and the response carries the
        // created card.
        return this.client.cardkit().v1().card().create(cardReq);
    }

    /**
     * Each call attaches a new random UUID to the body, so calling again sends a separate request
     * rather than reusing an earlier call's key.
     */
    protected CreateMessageResp createMessage(String receiveIdType, String receiveId, String msgType, String content) throws Exception {
        CreateMessageReq sendReq = CreateMessageReq.newBuilder()
                .receiveIdType(receiveIdType)
                .createMessageReqBody(CreateMessageReqBody.newBuilder()
                        .receiveId(receiveId)
                        .msgType(msgType)
                        .content(content)
                        .uuid(UUID.randomUUID().toString())
                        .build())
                .build();
        return client.im().v1().message().create(sendReq);
    }

    /**
     * Replaces the content of one element on an existing card, with a fresh UUID per call. The
     * sequence is passed through unchanged, so ordering across updates rests on the value the
     * caller supplies.
     */
    protected ContentCardElementResp updateCardContent(String cardId, String elementId, String content, int sequence) throws Exception {
        ContentCardElementReq req = ContentCardElementReq.newBuilder()
                .cardId(cardId)
                .elementId(elementId)
                .contentCardElementReqBody(ContentCardElementReqBody.newBuilder()
                        .uuid(UUID.randomUUID().toString())
                        .content(content)
                        .sequence(sequence)
                        .build())
                .build();
        return client.cardkit().v1().cardElement().content(req);
    }

    /**
     * Same shape as updateCardContent, but it sends card-level settings JSON instead of element
     * content, again with a fresh UUID and the caller's sequence.
     */
    protected SettingsCardResp updateCardSettings(String settings, String cardId, int sequence) throws Exception{
        SettingsCardReq req = SettingsCardReq.newBuilder()
                .cardId(cardId)
                .settingsCardReqBody(SettingsCardReqBody.newBuilder()
                        .settings(settings)
                        .uuid(UUID.randomUUID().toString())
                        .sequence(sequence)
                        .build())
                .build();
        return client.cardkit().v1().card().settings(req);
    }
}
