/*
 * Base for DingTalk robots that holds the app credentials and card template and fetches access
 * tokens from the DingTalk OAuth API. It wraps the DingTalk calls for user lookup, AI card
 * delivery to a group or a single chat, and streaming card updates. Per-message state lives in
 * three maps keyed by message id. beforeExecuteTask fills them and opens a dashboard session, and
 * afterExecuteTask clears them and closes it. isDuplicateMessage, getSessionId and
 * getMessageResponseBuffer read the maps in between. The user and card calls use the token cached
 * by the IM robot manager under this robot's id, while getAccessToken itself always asks DingTalk
 * for a new one.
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
import com.solberix.plugin.ai.base.im.IMRobotManager;
import com.solberix.plugin.chat.dashboard.service.DashboardSessionService;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationConfigService;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 抽象 DingTalkRobot，封装钉钉API调用，包括身份验证，卡片处理和消息传递。
 */
public abstract class AbstractDingTalkRobot implements DingTalkRobot {

    // 机器人唯一标识
    private final String id;
    // 应用ID和应用密钥
    private final String clientId;
    private final String clientSecret;
    // AI卡模板id
    private final String templateId;
    // 已收到但还未处理结束的消息id集合，主要用于去重，避免DD重复发送消息，导致业务系统重复处理
    private final Set<String> processingMessageIds = new ConcurrentHashSet<>();
    // 消息ID到消息响应缓存的映射
    private final Map<String, IMMessageResponseDTO> messageResponseBuffer = new ConcurrentHashMap<>();
    // 消息ID到会话ID的映射缓存
    private final Map<String, String> sessionIdMap = new ConcurrentHashMap<>();

    // 与FineBI集成相关的服务
    protected final DashboardSessionService dashboardSessionService = ConversationContext.getBean(DashboardSessionService.class);
    protected final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    /**
     * Looked up once per instance at construction, so the manager bean must already exist when a
     * robot is built; it supplies the cached token used by every API helper below.
     */
    private final IMRobotManager imRobotManager = ConversationContext.getBean(IMRobotManager.class);

    public AbstractDingTalkRobot(final String id, final String clientId, final String clientSecret, final String templateId) {
        this.id = id;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.templateId = templateId;
    }

    @Override
    public String getAccessToken() {
        // Builds a new OAuth client on each call, so every call is a network request; the manager
        // calls this at robot start and on each hourly refresh. Any checked SDK exception is
        // rethrown unchecked, which ends the manager's refresh loop for that run.
        try {
            final Client authorClient = new Client(buildDefaultConfig());
            final GetAccessTokenRequest request =
                    new GetAccessTokenRequest().setAppKey(clientId).setAppSecret(clientSecret);
            final GetAccessTokenResponse response = authorClient.getAccessToken(request);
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
     * Besides marking the message and creating its empty response buffer, this opens a dashboard
     * session for the user under a fresh random id. All three entries are keyed by messageId and
     * stay until afterExecuteTask.
     */
    protected void beforeExecuteTask(final String messageId, final UserAuthority userAuthority) {
        // 将 messageId 添加到幂等性检查集合中，并在消息响应缓存区中初始化一个新的响应对象。
        processingMessageIds.add(messageId);
        messageResponseBuffer.put(messageId, new IMMessageResponseDTO());
        // 生成 sessionId 并打开会话
        final String sessionId = UUID.randomUUID().toString();
        dashboardSessionService.openSession(sessionId, userAuthority);
        // The session id is stored only after openSession returns, so if opening fails no mapping
        // is left for afterExecuteTask to close.
        sessionIdMap.put(messageId, sessionId);
    }

    protected void afterExecuteTask(final String messageId) {
        // Removing the id from the dedupe set means a later redelivery of the same message after
        // completion is processed again rather than rejected.
        processingMessageIds.remove(messageId);
        messageResponseBuffer.remove(messageId);
        // The session id must be read before its mapping is removed below; swapping the two lines
        // would pass null to closeSession.
        dashboardSessionService.closeSession(sessionIdMap.get(messageId));
        sessionIdMap.remove(messageId);
    }

    protected String getSessionId(final String messageId) {
        return sessionIdMap.get(messageId);
    }

    /**
     * Despite the parameter name, the lookup key is the message id given to beforeExecuteTask; an
     * unknown or finished id gives an empty Optional.
     */
    protected Optional<IMMessageResponseDTO> getMessageResponseBuffer(final String streamId) {
        return Optional.ofNullable(messageResponseBuffer.get(streamId));
    }

    protected boolean isDuplicateMessage(final String messageId) {
        // True only between beforeExecuteTask and afterExecuteTask for that id.
        return processingMessageIds.contains(messageId);
    }

    /**
     * 获取钉钉用户信息
     *
     * @param userId staffId
     * @return 钉钉用户信息
     */
    protected OapiV2UserGetResponse getUser(final String userId) throws Exception {
        final DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/v2/user/get");
        // If the manager has no token cached for this robot, null is passed with the request.
        final String accessToken = imRobotManager.getAccessToken(id);

        final OapiV2UserGetRequest req = new OapiV2UserGetRequest();
        req.setUserid(userId);

        return client.execute(req, accessToken);
    }

    /**
     * 创建并发送群聊 AI 卡片
     *
     * @param outTrackId 卡片外部追踪ID
     * @param robotCode  机器人编码
     * @param openConvId 钉钉会话ID
     * @return 钉钉发送AI卡响应
     */
    protected CreateAndDeliverResponse createAndSendGroupCard(final String outTrackId,
                                                              final String robotCode,
                                                              final String openConvId) throws Exception {
        final com.aliyun.dingtalkcard_1_0.Client cardClient = new com.aliyun.dingtalkcard_1_0.Client(buildDefaultConfig());
        final CreateAndDeliverHeaders headers = new CreateAndDeliverHeaders();
        // The header token comes from the manager's cache for this robot id.
        headers.xAcsDingtalkAccessToken = imRobotManager.getAccessToken(id);
        final CreateAndDeliverRequest.CreateAndDeliverRequestImGroupOpenDeliverModel imGroupOpenDeliverModel = new CreateAndDeliverRequest.CreateAndDeliverRequestImGroupOpenDeliverModel().setRobotCode(robotCode);
        final CreateAndDeliverRequest.CreateAndDeliverRequestImGroupOpenSpaceModel imGroupOpenSpaceModel = new CreateAndDeliverRequest.CreateAndDeliverRequestImGroupOpenSpaceModel().setSupportForward(true);
        // Card data starts empty; content is filled in later by streamingUpdate calls that reuse
        // the same outTrackId. The open space id is built from openConvId, for example "cid1"
        // gives "dtv1.card//IM_GROUP.cid1".
        final CreateAndDeliverRequest request = new CreateAndDeliverRequest()
                .setOutTrackId(outTrackId)
                .setCardTemplateId(templateId)
                .setCardData(new CreateAndDeliverRequest.CreateAndDeliverRequestCardData())
                .setImGroupOpenSpaceModel(imGroupOpenSpaceModel)
                .setImGroupOpenDeliverModel(imGroupOpenDeliverModel)
                .setOpenSpaceId(getGroupOpenSpaceId(openConvId))
                .setUserIdType(1);

        return cardClient.createAndDeliverWithOptions(request, headers, new RuntimeOptions());
    }

    /**
     * 创建并发送单聊 AI 卡片
     *
     * @param outTrackId 卡片外部追踪ID
     * @param robotCode  机器人编码
     * @param userId     staffId，用户id
     * @return 钉钉发送AI卡响应
     */
    protected CreateAndDeliverResponse createAndSendSingleCard(final String outTrackId,
                                                               final String robotCode,
                                                               final String userId) throws Exception {
        final com.aliyun.dingtalkcard_1_0.Client cardClient = new com.aliyun.dingtalkcard_1_0.Client(buildDefaultConfig());
        final CreateAndDeliverHeaders headers = new CreateAndDeliverHeaders();
        headers.xAcsDingtalkAccessToken = imRobotManager.getAccessToken(id);
        final CreateAndDeliverRequest.CreateAndDeliverRequestImRobotOpenSpaceModel imRobotOpenSpaceModel = new CreateAndDeliverRequest.CreateAndDeliverRequestImRobotOpenSpaceModel().setSupportForward(true);
        // Single chats set a space type on the deliver model and target a user instead of a group
        // conversation; otherwise the request matches the group variant.
        final CreateAndDeliverRequest.CreateAndDeliverRequestImRobotOpenDeliverModel imRobotOpenDeliverModel = new CreateAndDeliverRequest.CreateAndDeliverRequestImRobotOpenDeliverModel().setSpaceType("IM_ROBOT").setRobotCode(robotCode);
        // The open space id embeds the user id, for example user "u42" gives
        // "dtv1.card//IM_ROBOT.u42".
        final CreateAndDeliverRequest request = new CreateAndDeliverRequest()
                .setCardTemplateId(templateId)
                .setOutTrackId(outTrackId)
                .setCardData(new CreateAndDeliverRequest.CreateAndDeliverRequestCardData())
                .setImRobotOpenSpaceModel(imRobotOpenSpaceModel)
                .setOpenSpaceId(getSingleOpenSpaceId(userId))
                .setImRobotOpenDeliverModel(imRobotOpenDeliverModel)
                .setUserIdType(1);

        return cardClient.createAndDeliverWithOptions(request, headers, new RuntimeOptions());
    }

    /**
     * 流式更新 AI 卡片的内容
     *
     * <p>
     * 相关底层逻辑为调用钉钉API流式更新卡片内容
     * </p>
     *
     * @param outTrackId 卡片外部追踪ID
     * @param key        要更新的模板变量名称
     * @param content    要更新的模板变量值
     * @param isFinalize 是否为终止消息（AI 卡消息完成结束标志位）
     */
    protected void streamingUpdate(String outTrackId, String key, String content, boolean isFinalize) throws Exception {
        final com.aliyun.dingtalkcard_1_0.Client cardClient = new com.aliyun.dingtalkcard_1_0.Client(buildDefaultConfig());
        final StreamingUpdateHeaders headers = new StreamingUpdateHeaders();
        headers.xAcsDingtalkAccessToken = imRobotManager.getAccessToken(id);
        // A new random guid is generated for every update call, while outTrackId ties the update
        // to the card created earlier.
        final StreamingUpdateRequest request = new StreamingUpdateRequest().setOutTrackId(outTrackId).setGuid(UUID.randomUUID().toString()).setKey(key).setContent(content).setIsFull(true).setIsFinalize(isFinalize);

        cardClient.streamingUpdateWithOptions(request, headers, new RuntimeOptions());
    }

    private String getGroupOpenSpaceId(final String openConvId) {
        return "dtv1.card//IM_GROUP." + openConvId;
    }

    private String getSingleOpenSpaceId(final String userId) {
        return "dtv1.card//IM_ROBOT." + userId;
    }

    /**
     * A new Config is built for every client, so token, card and streaming calls all use the same
     * protocol, region and endpoint.
     */
    private Config buildDefaultConfig() {
        Config config = new Config();
        config.protocol = "https";
        config.regionId = "central";
        config.endpoint = "api.dingtalk.com";
        return config;
    }
}
