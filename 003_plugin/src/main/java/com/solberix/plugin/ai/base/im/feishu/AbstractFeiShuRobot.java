/*
 * Base for Feishu robots: it holds one Feishu API client built from the app credentials, plus
 * per-message state in concurrent collections keyed by message id. A subclass calls
 * beforeExecuteTask when a message arrives. That marks the message in progress, creates an empty
 * response buffer and opens a dashboard session under a fresh random id. While handling the
 * message it reads getSessionId and getMessageResponseBuffer, and afterExecuteTask clears all
 * three entries and closes the session. The remaining helpers wrap Feishu calls that look up
 * users, send messages, and create cards and update them in place.
 */
package com.solberix.plugin.ai.base.im.feishu;

import com.solberix.base.concurrent.ConcurrentHashSet;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.im.IMMessageResponseDTO;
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

    private final String id;
    private final Client client;
    /**
     * Holds the ids of messages between beforeExecuteTask and afterExecuteTask; a finished id is
     * removed, so it is no longer seen as a duplicate.
     */
    private final Set<String> processingMessageIds = new ConcurrentHashSet<>();
    private final Map<String, IMMessageResponseDTO> messageResponseBuffer = new ConcurrentHashMap<>();

    /**
     * Maps a message id to the dashboard session opened for it, so afterExecuteTask can close the
     * same session.
     */
    private final Map<String, String> sessionIdMap = new ConcurrentHashMap<>();
    protected final DashboardSessionService dashboardSessionService;
    protected final ConversationConfigService conversationConfigService;

    public AbstractFeiShuRobot(String id, String appId, String appSecret) {
        // Both services are looked up once at construction, so the conversation context must
        // already be ready when a robot is created.
        this.dashboardSessionService = ConversationContext.getBean(DashboardSessionService.class);
        this.conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
        this.id = id;
        // One client per robot instance, reused for every API call below.
        this.client = new Client.Builder(appId, appSecret).build();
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
     * 执行任务前需要执行的操作
     */
    protected void beforeExecuteTask(String messageId, UserAuthority userAuthority) {
        // The id is registered first, so a redelivery of the same message that checks
        // isDuplicateMessage during the task sees it as in progress.
        processingMessageIds.add(messageId);
        // put replaces any buffer already stored for this id with an empty one.
        messageResponseBuffer.put(messageId, new IMMessageResponseDTO());
        // Every call opens a new random session, even for repeated messages from the same user.
        String sessionId = UUID.randomUUID().toString();
        dashboardSessionService.openSession(sessionId, userAuthority);
        sessionIdMap.put(messageId, sessionId);
    }

    /**
     * 执行任务后需要执行的操作
     */
    protected void afterExecuteTask(String messageId) {
        processingMessageIds.remove(messageId);
        messageResponseBuffer.remove(messageId);
        // The session id must be read before the mapping is removed on the next line; in the
        // reverse order the lookup would find nothing.
        dashboardSessionService.closeSession(sessionIdMap.get(messageId));
        sessionIdMap.remove(messageId);
    }

    /**
     * 获取sessionId
     *
     * @param messageId 消息ID
     * @return sessionId
     */
    protected String getSessionId(String messageId) {
        return sessionIdMap.get(messageId);
    }

    /**
     * 获取消息响应缓存
     *
     * @param streamId 消息ID
     * @return IMMessageResponseDTO
     */
    protected Optional<IMMessageResponseDTO> getMessageResponseBuffer(String streamId) {
        // Empty when the message was never started or has already finished.
        return Optional.ofNullable(messageResponseBuffer.get(streamId));
    }

    /**
     * 判断是否重复消息
     *
     * @param messageId 消息ID
     * @return 是否重复消息
     */
    protected boolean isDuplicateMessage(String messageId) {
        return processingMessageIds.contains(messageId);
    }


    /**
     * 创建卡片JSON
     *
     * @param template      卡片模板
     * @param quoteContent  引用内容
     * @param outputContent 输出内容
     * @return 卡片JSON
     */
    protected String createCardJson(FeiShuCardTemplate template, String quoteContent, String outputContent) {
        // Fills the template's two placeholders in order: the quote first, then the output.
        return template.format(quoteContent, outputContent);
    }


    /**
     * 获取用户信息
     *
     * @param userIdType 用户ID类型
     * @param userId     用户ID
     * @return 用户信息
     * @throws Exception 异常
     */
    protected GetUserResp getUser(String userIdType, String userId) throws Exception {
        GetUserReq req = GetUserReq.newBuilder()
                .userId(userId)
                .userIdType(userIdType)
                .build();
        // Sends the request with default options and no extra headers or tokens.
        return client.contact().v3().user().get(req, RequestOptions.newBuilder().build());
    }


    /**
     * 创建卡片
     *
     * @param type     卡片类型
     * @param cardJson 卡片JSON
     * @return 卡片信息
     * @throws Exception 异常
     */
    protected CreateCardResp createCard(String type, String cardJson) throws Exception {
        CreateCardReq cardReq = CreateCardReq.newBuilder()
                .createCardReqBody(CreateCardReqBody.newBuilder()
                        .type(type)
                        .data(cardJson)
                        .build())
                .build();
        // The card type and JSON data are passed through unchanged, and the returned response
        // holds the created card's details.
        return client.cardkit().v1().card().create(cardReq);
    }

    /**
     * 发送消息
     *
     * @param receiveIdType 接收ID类型
     * @param receiveId     接收ID
     * @param msgType       消息类型
     * @param content       消息内容
     * @return 发送消息结果
     * @throws Exception 异常
     */
    protected CreateMessageResp createMessage(String receiveIdType, String receiveId, String msgType, String content) throws Exception {
        // Each send gets a fresh random uuid, so two sends with identical content are still
        // separate requests.
        CreateMessageReq sendReq = CreateMessageReq.newBuilder()
                .receiveIdType(receiveIdType).createMessageReqBody(CreateMessageReqBody.newBuilder()
                        .receiveId(receiveId)
                        .msgType(msgType)
                        .content(content)
                        .uuid(UUID.randomUUID().toString())
                        .build()).build();
        return client.im().v1().message().create(sendReq);
    }

    /**
     * 更新卡片内容
     *
     * @param cardId     卡片ID
     * @param elementId  元素ID
     * @param content    内容
     * @param sequence   序列号
     * @return ContentCardElementResp
     * @throws Exception 异常
     */
    protected ContentCardElementResp updateCardContent(String cardId, String elementId, String content, int sequence) throws Exception {
        // The sequence is passed as given. This class keeps no counter, so the caller tracks the
        // sequence per card.
        ContentCardElementReq req = ContentCardElementReq.newBuilder()
                .cardId(cardId)
                .elementId(elementId).contentCardElementReqBody(ContentCardElementReqBody.newBuilder()
                        .uuid(UUID.randomUUID().toString())
                        .content(content)
                        .sequence(sequence)
                        .build()).build();
        return client.cardkit().v1().cardElement().content(req);
    }


    /**
     * 更新卡片设置
     *
     * @param settings 设置JSON
     * @param cardId   卡片ID
     * @param sequence 序列号
     * @return SettingsCardResp
     * @throws Exception 异常
     */
    protected SettingsCardResp updateCardSettings(String settings, String cardId, int sequence) throws Exception {
        // Same as the content update: a fresh uuid on each call, and the sequence comes from the
        // caller.
        SettingsCardReq req = SettingsCardReq.newBuilder()
                .cardId(cardId).settingsCardReqBody(SettingsCardReqBody.newBuilder()
                        .settings(settings)
                        .uuid(UUID.randomUUID().toString())
                        .sequence(sequence)
                        .build()).build();
        return client.cardkit().v1().card().settings(req);
    }
}
