/*
 * Shared base for DingTalk robots that fetches access tokens, looks up users, delivers interactive
 * cards to group or one-to-one chats, and streams content into those cards. Subclasses bracket
 * each incoming message with beforeExecuteTask and afterExecuteTask. These keep three concurrent
 * structures keyed by message ID in step: the in-flight ID set used for duplicate checks, a
 * response buffer, and the dashboard session opened for that message. Each platform call builds a
 * fresh SDK client from base URLs resolved once in the constructor. The card and user calls take
 * their token from the robot manager by this robot's ID, not from getAccessToken directly.
 */
package com.solberix.plugin.ai.base.im.dingtalk;

import com.aliyun.dingtalkcard_1_0.models.CreateAndDeliverHeaders;
import com.aliyun.dingtalkcard_1_0.models.CreateAndDeliverRequest;
import com.aliyun.dingtalkcard_1_0.models.CreateAndDeliverResponse;
import com.aliyun.dingtalkcard_1_0.models.StreamingUpdateHeaders;
import com.aliyun.dingtalkcard_1_0.models.StreamingUpdateRequest;
import com.aliyun.dingtalkoauth2_1_0.Client;
import com.aliyun.dingtalkoauth2_1_0.models.GetAccessTokenRequest;
import com.aliyun.dingtalkoauth2_1_0.models.GetAccessTokenResponse;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiV2UserGetRequest;
import com.dingtalk.api.response.OapiV2UserGetResponse;
import com.solberix.base.concurrent.ConcurrentHashSet;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.im.IMMessageResponseDTO;
import com.solberix.plugin.ai.base.dto.im.ImPlatformBaseUrlsDTO;
import com.solberix.plugin.ai.base.im.IMRobotManager;
import com.solberix.plugin.ai.base.im.provider.FineImPlatformBaseUrlResolver;
import com.solberix.plugin.chat.dashboard.service.DashboardSessionService;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationConfigService;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractDingTalkRobot implements DingTalkRobot {

    /**
     * 机器人ID
     */
    private final String id;

    /**
     * 机器人客户端ID
     */
    private final String clientId;

    /**
     * 机器人密钥
     */
    private final String clientSecret;

    /**
     * 卡片模板ID
     */
    private final String templateId;

    /**
     * Resolved once when the robot is built and never replaced, so this instance keeps the same
     * DingTalk base URLs for its lifetime.
     */
    private final ImPlatformBaseUrlsDTO baseUrls;

    /**
     * 当前正在处理的消息Id
     */
    private final Set<String> processingMessageIds = new ConcurrentHashSet<>();

    /**
     * 当前正在处理的消息响应缓存
     */
    private final Map<String, IMMessageResponseDTO> messageResponseBuffer = new ConcurrentHashMap<>();

    /**
     * Maps a message ID to the dashboard session ID opened for it; the entry lives from
     * beforeExecuteTask until afterExecuteTask closes that session.
     */
    private final Map<String, String> sessionIdMap = new ConcurrentHashMap<>();

    /**
     * These beans are looked up from the conversation context during field initialisation, so the
     * context must be able to supply them before any robot is created.
     */
    protected final DashboardSessionService dashboardSessionService = ConversationContext.getBean(DashboardSessionService.class);

    protected final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);

    private final IMRobotManager imRobotManager = ConversationContext.getBean(IMRobotManager.class);

    public AbstractDingTalkRobot(String id, String clientId, String clientSecret, String templateId) {
        this.id = id;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.templateId = templateId;
        // Only the two DingTalk URLs from the resolved set are read by this class: the OpenAPI one
        // for SDK clients and the oapi one for user lookup.
        this.baseUrls = new FineImPlatformBaseUrlResolver().resolve();
    }

    /**
     * Exchanges the client ID and secret for a token through a new OAuth2 client on every call;
     * any failure, including a response without a body, is rethrown as an unchecked exception.
     */
    @Override
    public String getAccessToken() {
        try {
            Client authorClient = new Client(buildDefaultConfig());
            GetAccessTokenRequest request = new GetAccessTokenRequest()
                    .setAppKey(clientId)
                    .setAppSecret(clientSecret);
            GetAccessTokenResponse response = authorClient.getAccessToken(request);

            return response.getBody().getAccessToken();
        } catch (Exception e) {
            throw new RuntimeException("[AbstractDingTalkRobot] failed to getAccessToken", e);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Marks the message as in flight, gives it an empty response buffer and opens a dashboard
     * session for the user under a random UUID. It must be paired with afterExecuteTask for the
     * same ID, or the ID stays reported as a duplicate and the session stays open. A second call
     * for one ID replaces the buffer and the mapping, leaving the first session unclosed.
     */
    protected void beforeExecuteTask(String messageId, UserAuthority userAuthority) {
        processingMessageIds.add(messageId);
        messageResponseBuffer.put(messageId, new IMMessageResponseDTO());

        String sessionId = UUID.randomUUID().toString();
        dashboardSessionService.openSession(sessionId, userAuthority);
        sessionIdMap.put(messageId, sessionId);
    }

    /**
     * Reverses beforeExecuteTask for one message.
     */
    protected void afterExecuteTask(String messageId) {
        processingMessageIds.remove(messageId);
        messageResponseBuffer.remove(messageId);

        // The session ID must be read before its entry is removed; swapping these two steps would
        // hand null to closeSession.
        dashboardSessionService.closeSession(sessionIdMap.get(messageId));
        sessionIdMap.remove(messageId);
    }

    /**
     * Returns null when no task is registered for the message.
     */
    protected String getSessionId(String messageId) {
        return sessionIdMap.get(messageId);
    }

    /**
     * The buffer map is keyed by message ID, so the value passed here must equal the message ID
     * given to beforeExecuteTask; the result is empty once afterExecuteTask has run.
     */
    protected Optional<IMMessageResponseDTO> getMessageResponseBuffer(String streamId) {
        return Optional.ofNullable(messageResponseBuffer.get(streamId));
    }

    /**
     * Only catches a repeat that arrives while the first copy is still being handled; after
     * afterExecuteTask removes the ID, the same message is no longer reported as a duplicate.
     */
    protected boolean isDuplicateMessage(String messageId) {
        return processingMessageIds.contains(messageId);
    }

    /**
     * Calls the user endpoint at the resolved oapi base URL with /topapi/v2/user/get appended,
     * authenticating with the token the robot manager holds for this robot's ID.
     */
    protected OapiV2UserGetResponse getUser(String userId) throws Exception {
        DingTalkClient client = new DefaultDingTalkClient(baseUrls.getDingtalkOapiBaseUrl() + "/topapi/v2/user/get");
        String accessToken = imRobotManager.getAccessToken(id);
        OapiV2UserGetRequest req = new OapiV2UserGetRequest();
        req.setUserid(userId);

        return client.execute(req, accessToken);
    }

    /**
     * Creates a card from the template with empty card data and delivers it into a group chat,
     * addressed by an open space ID built from the conversation ID. outTrackId is the handle that
     * streamingUpdate later uses to change this same card.
     */
    protected CreateAndDeliverResponse createAndSendGroupCard(String outTrackId, String robotCode, String openConvId) throws Exception {
        com.aliyun.dingtalkcard_1_0.Client cardClient = new com.aliyun.dingtalkcard_1_0.Client(buildDefaultConfig());

        CreateAndDeliverHeaders headers = new CreateAndDeliverHeaders();
        headers.xAcsDingtalkAccessToken = imRobotManager.getAccessToken(id);

        CreateAndDeliverRequest.CreateAndDeliverRequestImGroupOpenDeliverModel imGroupOpenDeliverModel = new CreateAndDeliverRequest.CreateAndDeliverRequestImGroupOpenDeliverModel()
                .setRobotCode(robotCode);
        CreateAndDeliverRequest.CreateAndDeliverRequestImGroupOpenSpaceModel imGroupOpenSpaceModel = new CreateAndDeliverRequest.CreateAndDeliverRequestImGroupOpenSpaceModel()
                .setSupportForward(true);

        CreateAndDeliverRequest request = new CreateAndDeliverRequest()
                .setOutTrackId(outTrackId)
                .setCardTemplateId(templateId)
                .setCardData(new CreateAndDeliverRequest.CreateAndDeliverRequestCardData())
                .setImGroupOpenSpaceModel(imGroupOpenSpaceModel)
                .setImGroupOpenDeliverModel(imGroupOpenDeliverModel)
                .setOpenSpaceId(this.getGroupOpenSpaceId(openConvId))
                .setUserIdType(1);
        return cardClient.createAndDeliverWithOptions(request, headers, new RuntimeOptions());
    }

    /**
     * Works like the group variant, but targets a one-to-one robot chat: the open space ID is
     * built from the user ID, and the deliver model sets the space type IM_ROBOT.
     */
    protected CreateAndDeliverResponse createAndSendSingleCard(String outTrackId, String robotCode, String userId) throws Exception {
        com.aliyun.dingtalkcard_1_0.Client cardClient = new com.aliyun.dingtalkcard_1_0.Client(buildDefaultConfig());

        CreateAndDeliverHeaders headers = new CreateAndDeliverHeaders();
        headers.xAcsDingtalkAccessToken = imRobotManager.getAccessToken(id);

        CreateAndDeliverRequest.CreateAndDeliverRequestImRobotOpenSpaceModel imRobotOpenSpaceModel = new CreateAndDeliverRequest.CreateAndDeliverRequestImRobotOpenSpaceModel()
                .setSupportForward(true);
        CreateAndDeliverRequest.CreateAndDeliverRequestImRobotOpenDeliverModel imRobotOpenDeliverModel = new CreateAndDeliverRequest.CreateAndDeliverRequestImRobotOpenDeliverModel()
                .setSpaceType("IM_ROBOT")
                .setRobotCode(robotCode);
        CreateAndDeliverRequest request = new CreateAndDeliverRequest()
                .setCardTemplateId(templateId)
                .setOutTrackId(outTrackId)
                .setCardData(new CreateAndDeliverRequest.CreateAndDeliverRequestCardData())
                .setImRobotOpenSpaceModel(imRobotOpenSpaceModel)
                .setOpenSpaceId(this.getSingleOpenSpaceId(userId))
                .setImRobotOpenDeliverModel(imRobotOpenDeliverModel)
                .setUserIdType(1);
        return cardClient.createAndDeliverWithOptions(request, headers, new RuntimeOptions());
    }

    /**
     * isFull is always true, so content must be the field's whole current value rather than an
     * increment. Each call carries a fresh random GUID, and isFinalize marks the last update for
     * the card.
     */
    protected void streamingUpdate(String outTrackId, String key, String content, boolean isFinalize) throws Exception {
        com.aliyun.dingtalkcard_1_0.Client cardClient = new com.aliyun.dingtalkcard_1_0.Client(buildDefaultConfig());

        StreamingUpdateHeaders headers = new StreamingUpdateHeaders();
        headers.xAcsDingtalkAccessToken = imRobotManager.getAccessToken(id);

        StreamingUpdateRequest request = new StreamingUpdateRequest()
                .setOutTrackId(outTrackId)
                .setGuid(UUID.randomUUID().toString())
                .setKey(key)
                .setContent(content)
                .setIsFull(true)
                .setIsFinalize(isFinalize);
        cardClient.streamingUpdateWithOptions(request, headers, new RuntimeOptions());
    }

    /**
     * Prefixes the conversation ID with the group space marker; for example, conversation ID abc
     * gives dtv1.card//IM_GROUP.abc.
     */
    private String getGroupOpenSpaceId(String openConvId) {
        return "dtv1.card//IM_GROUP." + openConvId;
    }

    /**
     * Same scheme for one-to-one chats; for example, user ID u1 gives dtv1.card//IM_ROBOT.u1.
     */
    private String getSingleOpenSpaceId(String userId) {
        return "dtv1.card//IM_ROBOT." + userId;
    }

    /**
     * Splits the OpenAPI base URL into the SDK's protocol and endpoint. For example, scheme https,
     * host h and port 8443 give protocol https and endpoint h:8443, and any path in the base URL
     * is dropped. A malformed URL makes URI.create throw IllegalArgumentException.
     */
    private Config buildDefaultConfig() {
        URI baseUrl = URI.create(baseUrls.getDingtalkOpenApiBaseUrl());
        Config config = new Config();
        config.protocol = baseUrl.getScheme();
        config.regionId = "central";
        config.endpoint = baseUrl.getRawAuthority();

        return config;
    }

}
