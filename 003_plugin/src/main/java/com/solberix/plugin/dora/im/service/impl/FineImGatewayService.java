/*
 * Forwards outbound IM messages on behalf of a Dora user through the delivery client, and passes
 * user lookups for Feishu, Dingtalk, Teams and mobile-number search to per-platform clients. There
 * are two delivery paths. deliver() checks the request and the caller's session, verifies any
 * files against that session's latest checkpoint, and finds the connection from the binding for
 * the channel and agent. deliverByBinding() loads the binding by its id and uses the user name it
 * is given. Both turn the user into a channel identity through the user match service. Text inputs
 * are trimmed, blank counts as missing, and a missing required value throws
 * IllegalArgumentException.
 */
package com.solberix.plugin.dora.im.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadCheckPoint;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadHistory;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.plugin.dora.im.config.ImDingtalkAppIntegrationConfig;
import com.solberix.plugin.dora.im.config.ImFeishuAppIntegrationConfig;
import com.solberix.plugin.dora.im.entity.ImBotBindingEntity;
import com.solberix.plugin.dora.im.repository.ImAccountMappingRepo;
import com.solberix.plugin.dora.im.repository.ImBotBindingRepo;
import com.solberix.plugin.dora.im.repository.ImSessionMappingRepo;
import com.solberix.plugin.dora.im.service.ImGatewayService;
import com.solberix.plugin.dora.im.service.ImTeamsUserMatchService;
import com.solberix.plugin.dora.im.service.ImUserMatchService;
import com.solberix.plugin.dora.im.service.adapter.FineImChannelAdapterRegistry;
import com.solberix.plugin.dora.im.service.adapter.impl.FineWeComChannelAdapter;
import com.solberix.plugin.dora.im.service.dto.ImChannelCredentialDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelDeliveryRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImDeliveryResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImDingtalkUsersRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImDingtalkUsersResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImFeishuUsersRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImFeishuUsersResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUserMatchRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUserMatchResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUsersRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUsersResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImUsersByMobileRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImUsersByMobileResultDTO;
import com.solberix.plugin.dora.im.service.support.ImDeliveryClient;
import com.solberix.plugin.dora.im.service.support.ImDingtalkUserClient;
import com.solberix.plugin.dora.im.service.support.ImFeishuUserClient;
import com.solberix.plugin.dora.im.service.support.ImTeamsUserClient;
import com.solberix.plugin.dora.im.service.support.ImUserAuthorityResolver;
import com.solberix.plugin.dora.im.service.support.ImUsersByMobileClient;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * IM网关服务实现类，处理IM消息的投递和用户匹配功能
 */
@AutoBind
public class FineImGatewayService implements ImGatewayService {

    private final ImBotBindingRepo botBindingRepo;
    private final ImAccountMappingRepo accountMappingRepo;
    private final ImSessionMappingRepo sessionMappingRepo;
    private final FineImChannelAdapterRegistry adapterRegistry;
    private final DoraSessionService doraSessionService;
    private final ImUserAuthorityResolver userAuthorityResolver;
    /**
     * The single exit point for both delivery paths; every message ends in a call to this client.
     */
    private final ImDeliveryClient deliveryClient;
    /**
     * Maps a trimmed channel type plus a Dora user name to the identity that channel uses to
     * address the user; both delivery paths depend on it returning a non-blank value.
     */
    private final ImUserMatchService userMatchService;
    /**
     * May hold the throwing placeholder when the 11-argument constructor was used, in which case
     * Dingtalk lookups fail only after their configuration checks pass.
     */
    private final ImDingtalkUserClient dingtalkUserClient;
    private final ImFeishuUserClient feishuUserClient;
    private final ImTeamsUserClient teamsUserClient;
    /**
     * May hold the throwing placeholder from either shorter constructor, so matchTeamsUsers then
     * fails with UnsupportedOperationException after checking its channel type.
     */
    private final ImTeamsUserMatchService teamsUserMatchService;
    private final ImUsersByMobileClient usersByMobileClient;

    /**
     * 构造IM网关服务实例
     */
    public FineImGatewayService() {
        // Every collaborator except the adapter registry is looked up from ConversationContext.
        // The registry is built new with a single WeCom adapter. Everything is passed on to the
        // full constructor, which assigns all thirteen fields.
        this(
                ConversationContext.getBean(ImBotBindingRepo.class),
                ConversationContext.getBean(ImAccountMappingRepo.class),
                ConversationContext.getBean(ImSessionMappingRepo.class),
                ConversationContext.getBean(DoraSessionService.class),
                ConversationContext.getBean(ImUserAuthorityResolver.class),
                new FineImChannelAdapterRegistry(Collections.singletonList(new FineWeComChannelAdapter())),
                ConversationContext.getBean(ImDeliveryClient.class),
                ConversationContext.getBean(ImUserMatchService.class),
                ConversationContext.getBean(ImDingtalkUserClient.class),
                ConversationContext.getBean(ImFeishuUserClient.class),
                ConversationContext.getBean(ImTeamsUserClient.class),
                ConversationContext.getBean(ImTeamsUserMatchService.class),
                ConversationContext.getBean(ImUsersByMobileClient.class)
        );
    }

    /**
     * 构造IM网关服务实例（无钉钉用户客户端）
     *
     * @param botBindingRepo Bot绑定仓库
     * @param accountMappingRepo 账号映射仓库
     * @param sessionMappingRepo 会话映射仓库
     * @param doraSessionService Dora会话服务
     * @param userAuthorityResolver 用户权限解析器
     * @param adapterRegistry 渠道适配器注册表
     * @param deliveryClient 投递客户端
     * @param userMatchService 用户匹配服务
     * @param feishuUserClient 飞书用户客户端
     * @param teamsUserClient Teams用户客户端
     * @param usersByMobileClient 手机号查询客户端
     */
    public FineImGatewayService(ImBotBindingRepo botBindingRepo,
                                ImAccountMappingRepo accountMappingRepo,
                                ImSessionMappingRepo sessionMappingRepo,
                                DoraSessionService doraSessionService,
                                ImUserAuthorityResolver userAuthorityResolver,
                                FineImChannelAdapterRegistry adapterRegistry,
                                ImDeliveryClient deliveryClient,
                                ImUserMatchService userMatchService,
                                ImFeishuUserClient feishuUserClient,
                                ImTeamsUserClient teamsUserClient,
                                ImUsersByMobileClient usersByMobileClient) {
        // Puts placeholders in place of both the Dingtalk user client and the Teams match service.
        // getConfiguredDingtalkUsers and matchTeamsUsers then throw UnsupportedOperationException
        // once their own argument checks have passed.
        this(
                botBindingRepo,
                accountMappingRepo,
                sessionMappingRepo,
                doraSessionService,
                userAuthorityResolver,
                adapterRegistry,
                deliveryClient,
                userMatchService,
                new UnsupportedImDingtalkUserClient(),
                feishuUserClient,
                teamsUserClient,
                new UnsupportedImTeamsUserMatchService(),
                usersByMobileClient
        );
    }

    /**
     * 构造IM网关服务实例（无Teams用户匹配服务）
     *
     * @param botBindingRepo Bot绑定仓库
     * @param accountMappingRepo 账号映射仓库
     * @param sessionMappingRepo 会话映射仓库
     * @param doraSessionService Dora会话服务
     * @param userAuthorityResolver 用户权限解析器
     * @param adapterRegistry 渠道适配器注册表
     * @param deliveryClient 投递客户端
     * @param userMatchService 用户匹配服务
     * @param dingtalkUserClient 钉钉用户客户端
     * @param feishuUserClient 飞书用户客户端
     * @param teamsUserClient Teams用户客户端
     * @param usersByMobileClient 手机号查询客户端
     */
    public FineImGatewayService(ImBotBindingRepo botBindingRepo,
                                ImAccountMappingRepo accountMappingRepo,
                                ImSessionMappingRepo sessionMappingRepo,
                                DoraSessionService doraSessionService,
                                ImUserAuthorityResolver userAuthorityResolver,
                                FineImChannelAdapterRegistry adapterRegistry,
                                ImDeliveryClient deliveryClient,
                                ImUserMatchService userMatchService,
                                ImDingtalkUserClient dingtalkUserClient,
                                ImFeishuUserClient feishuUserClient,
                                ImTeamsUserClient teamsUserClient,
                                ImUsersByMobileClient usersByMobileClient) {
        // Only the Teams match service is replaced by its placeholder; the Dingtalk client given
        // here is kept.
        this(
                botBindingRepo,
                accountMappingRepo,
                sessionMappingRepo,
                doraSessionService,
                userAuthorityResolver,
                adapterRegistry,
                deliveryClient,
                userMatchService,
                dingtalkUserClient,
                feishuUserClient,
                teamsUserClient,
                new UnsupportedImTeamsUserMatchService(),
                usersByMobileClient
        );
    }

    /**
     * 构造IM网关服务实例（完整构造函数）
     *
     * @param botBindingRepo Bot绑定仓库
     * @param accountMappingRepo 账号映射仓库
     * @param sessionMappingRepo 会话映射仓库
     * @param doraSessionService Dora会话服务
     * @param userAuthorityResolver 用户权限解析器
     * @param adapterRegistry 渠道适配器注册表
     * @param deliveryClient 投递客户端
     * @param userMatchService 用户匹配服务
     * @param dingtalkUserClient 钉钉用户客户端
     * @param feishuUserClient 飞书用户客户端
     * @param teamsUserClient Teams用户客户端
     * @param teamsUserMatchService Teams用户匹配服务
     * @param usersByMobileClient 手机号查询客户端
     */
    public FineImGatewayService(ImBotBindingRepo botBindingRepo,
                                ImAccountMappingRepo accountMappingRepo,
                                ImSessionMappingRepo sessionMappingRepo,
                                DoraSessionService doraSessionService,
                                ImUserAuthorityResolver userAuthorityResolver,
                                FineImChannelAdapterRegistry adapterRegistry,
                                ImDeliveryClient deliveryClient,
                                ImUserMatchService userMatchService,
                                ImDingtalkUserClient dingtalkUserClient,
                                ImFeishuUserClient feishuUserClient,
                                ImTeamsUserClient teamsUserClient,
                                ImTeamsUserMatchService teamsUserMatchService,
                                ImUsersByMobileClient usersByMobileClient) {
        // References are stored as given, with no null checks. A null collaborator only shows up
        // as a NullPointerException when the first method that uses it runs.
        this.botBindingRepo = botBindingRepo;
        this.accountMappingRepo = accountMappingRepo;
        this.sessionMappingRepo = sessionMappingRepo;
        this.doraSessionService = doraSessionService;
        this.userAuthorityResolver = userAuthorityResolver;
        this.adapterRegistry = adapterRegistry;
        this.deliveryClient = deliveryClient;
        this.userMatchService = userMatchService;
        this.dingtalkUserClient = dingtalkUserClient;
        this.feishuUserClient = feishuUserClient;
        this.teamsUserClient = teamsUserClient;
        this.teamsUserMatchService = teamsUserMatchService;
        this.usersByMobileClient = usersByMobileClient;
    }

    /**
     * 向IM渠道投递消息
     *
     * @param request 投递请求对象
     * @param userAuthority 当前登录用户权限
     * @return 投递结果
     */
    @Override
    public ImDeliveryResultDTO deliver(ImChannelDeliveryRequestDTO request, UserAuthority userAuthority) {
        // 校验请求参数
        validateDeliveryRequest(request);
        // 解析当前登录用户名
        String doraUserName = resolveDoraUserName(userAuthority);
        // 校验并获取会话文件信息
        DeliverySessionFiles sessionFiles = validateDeliverySessionFiles(request, userAuthority);
        // 解析连接ID
        String connectionId = resolveConnectionId(request.getChannelType(), request.getAgentId());
        // 解析投递身份标识
        String deliveryIdentity = resolveDeliveryIdentity(request.getChannelType(), doraUserName);
        // 执行投递
        ImDeliveryResultDTO deliveryResult = deliveryClient.deliver(
                connectionId,
                deliveryIdentity,
                request.getMessageType().trim(),
                request.getContent().trim(),
                sessionFiles.getSessionId(),
                sessionFiles.getArtifacts(),
                sessionFiles.getAttachments()
        );
        // 记录日志
        FineLoggerFactory.getLogger().info("Channel delivery forwarded, channelType={}, agentId={}, doraUserName={}, success={}",
                request.getChannelType(), request.getAgentId(), doraUserName, deliveryResult.isSuccess());
        // The client's result is returned unchanged. Checks run before any lookup. The request
        // fields are checked first, then the logged-in user name, then the session and its files,
        // and only then are the binding and delivery identity resolved. Message type and content
        // were trimmed when passed to the client, and the session id handed over is the one
        // verified above, or null.
        return deliveryResult;
    }

    /**
     * 通过绑定ID向IM渠道投递消息
     *
     * @param bindingId Bot绑定ID
     * @param doraUserName Dora用户名
     * @param messageType 消息类型
     * @param content 消息内容
     * @return 投递结果
     */
    @Override
    public ImDeliveryResultDTO deliverByBinding(String bindingId, String doraUserName, String messageType, String content) {
        // Empty lists pass through normalizeTextList unchanged, so this sends a plain message with
        // no files.
        return deliverByBinding(bindingId, doraUserName, messageType, content, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * 通过绑定ID向IM渠道投递消息（带附件）
     *
     * @param bindingId Bot绑定ID
     * @param doraUserName Dora用户名
     * @param messageType 消息类型
     * @param content 消息内容
     * @param artifacts 产物列表
     * @param attachments 附件列表
     * @return 投递结果
     */
    @Override
    public ImDeliveryResultDTO deliverByBinding(String bindingId, String doraUserName,
                                                 String messageType, String content,
                                                 List<String> artifacts, List<String> attachments) {
        // A null thread id stays null after normalizeOptionalText, so the client receives no
        // thread.
        return deliverByBinding(bindingId, doraUserName, messageType, content, null, artifacts, attachments);
    }

    /**
     * 通过绑定ID向IM渠道投递消息（带线程ID和附件）
     *
     * @param bindingId Bot绑定ID
     * @param doraUserName Dora用户名
     * @param messageType 消息类型
     * @param content 消息内容
     * @param threadId 线程ID
     * @param artifacts 产物列表
     * @param attachments 附件列表
     * @return 投递结果
     */
    @Override
    public ImDeliveryResultDTO deliverByBinding(String bindingId, String doraUserName,
                                                 String messageType, String content,
                                                 String threadId,
                                                 List<String> artifacts, List<String> attachments) {
        // 校验并规范化参数
        String normalizedBindingId = requireText(bindingId, "bindingId can not be blank");
        String normalizedDoraUserName = requireText(doraUserName, "doraUserName can not be blank");
        String normalizedMessageType = requireText(messageType, "messageType can not be blank");
        String normalizedContent = requireText(content, "content can not be blank");
        // The thread id is optional: null or blank becomes null, anything else is trimmed, so "
        // t-1 " becomes "t-1". It goes into the same client argument that deliver() fills with the
        // verified session id.
        String normalizedThreadId = normalizeOptionalText(threadId);
        // 查找绑定
        ImBotBindingEntity binding = botBindingRepo.findById(normalizedBindingId);
        // An unknown binding id is rejected here. After this point the binding's own channel type
        // drives identity resolution, not a caller value. This path loads no session, so artifacts
        // and attachments are only normalized and are not checked against a session whitelist.
        if (binding == null) {
            throw new IllegalArgumentException("IM bot binding not found");
        }
        // 解析连接ID和渠道类型
        String connectionId = requireText(binding.getConnectionId(), "IM bot binding connectionId can not be blank");
        // Both values are read from the stored binding, and each must be non-blank there; a
        // binding without a connection or channel cannot be used for delivery.
        String channelType = requireText(binding.getChannelType(), "IM bot binding channelType can not be blank");
        // 解析投递身份标识
        String deliveryIdentity = resolveDeliveryIdentity(channelType, normalizedDoraUserName);
        // 执行投递
        ImDeliveryResultDTO deliveryResult = deliveryClient.deliver(
                connectionId,
                deliveryIdentity,
                normalizedMessageType,
                normalizedContent,
                normalizedThreadId,
                normalizeTextList(artifacts),
                normalizeTextList(attachments)
        );
        // 记录日志
        FineLoggerFactory.getLogger().info("Scheduled IM delivery forwarded, bindingId={}, channelType={}, agentId={}, doraUserName={}, success={}",
                normalizedBindingId, channelType, binding.getAgentId(), normalizedDoraUserName,
                deliveryResult != null && deliveryResult.isSuccess());
        // The log line reports success=false when the client returned null. The result is still
        // returned as received, so callers must allow for null.
        return deliveryResult;
    }

    /**
     * 获取飞书用户列表
     *
     * @param request 飞书用户请求参数
     * @return 飞书用户列表结果
     */
    private ImFeishuUsersResultDTO getFeishuUsers(ImFeishuUsersRequestDTO request) {
        // The client receives a new request built from the trimmed appId and appSecret only; a
        // blank value in either throws before any remote call.
        if (request == null) {
            throw new IllegalArgumentException("Feishu users request can not be null");
        }
        return feishuUserClient.getUsers(ImFeishuUsersRequestDTO.builder()
                .appId(requireText(request.getAppId(), "appId can not be blank"))
                .appSecret(requireText(request.getAppSecret(), "appSecret can not be blank"))
                .build());
    }

    @Override
    public ImFeishuUsersResultDTO getConfiguredFeishuUsers() {
        // Reads the shared Feishu integration settings. A blank app id or secret produces the same
        // "not configured" message. The trimmed values then pass the second check in
        // getFeishuUsers unchanged.
        ImFeishuAppIntegrationConfig config = ImFeishuAppIntegrationConfig.getInstance();
        return getFeishuUsers(ImFeishuUsersRequestDTO.builder()
                .appId(requireText(config.getAppId(), "Feishu app integration is not configured"))
                .appSecret(requireText(config.getAppSecret(), "Feishu app integration is not configured"))
                .build());
    }

    /**
     * 获取钉钉用户列表
     *
     * @param request 钉钉用户请求参数
     * @return 钉钉用户列表结果
     */
    private ImDingtalkUsersResultDTO getDingtalkUsers(ImDingtalkUsersRequestDTO request) {
        // With the placeholder client in place, the call below throws
        // UnsupportedOperationException after all three values have passed their checks.
        if (request == null) {
            throw new IllegalArgumentException("钉钉用户查询请求不能为空");
        }
        return dingtalkUserClient.getUsers(ImDingtalkUsersRequestDTO.builder()
                .corpId(requireText(request.getCorpId(), "corpId can not be blank"))
                .clientId(requireText(request.getClientId(), "clientId can not be blank"))
                .clientSecret(requireText(request.getClientSecret(), "clientSecret can not be blank"))
                .build());
    }

    @Override
    public ImDingtalkUsersResultDTO getConfiguredDingtalkUsers() {
        // All three integration values must be non-blank, and each blank one reports the same "not
        // configured" message before getDingtalkUsers is reached.
        ImDingtalkAppIntegrationConfig config = ImDingtalkAppIntegrationConfig.getInstance();
        return getDingtalkUsers(ImDingtalkUsersRequestDTO.builder()
                .corpId(requireText(config.getCorpId(), "Dingtalk app integration is not configured"))
                .clientId(requireText(config.getClientId(), "Dingtalk app integration is not configured"))
                .clientSecret(requireText(config.getClientSecret(), "Dingtalk app integration is not configured"))
                .build());
    }

    /**
     * 获取Teams用户列表
     *
     * @param request Teams用户请求参数
     * @return Teams用户列表结果
     */
    @Override
    public ImTeamsUsersResultDTO getTeamsUsers(ImTeamsUsersRequestDTO request) {
        // tenantId, appId and appSecret are required and trimmed. pageSize, includeDisabled and
        // includeGuests are copied unchanged, with no range or null check here.
        if (request == null) {
            throw new IllegalArgumentException("Teams users request can not be null");
        }
        return teamsUserClient.getUsers(ImTeamsUsersRequestDTO.builder()
                .tenantId(requireText(request.getTenantId(), "tenantId can not be blank"))
                .appId(requireText(request.getAppId(), "appId can not be blank"))
                .appSecret(requireText(request.getAppSecret(), "appSecret can not be blank"))
                .pageSize(request.getPageSize())
                .includeDisabled(request.getIncludeDisabled())
                .includeGuests(request.getIncludeGuests())
                .build());
    }

    /**
     * 匹配Teams用户到Dora用户
     *
     * @param request Teams用户匹配请求参数
     * @param userAuthority 当前登录用户权限
     * @return Teams用户匹配结果
     */
    @Override
    public ImTeamsUserMatchResultDTO matchTeamsUsers(ImTeamsUserMatchRequestDTO request, UserAuthority userAuthority) {
        // Only the channel type is checked and trimmed. The users list and the caller's authority
        // go to the match service exactly as received, including null or empty lists.
        if (request == null) {
            throw new IllegalArgumentException("Teams user match request can not be null");
        }
        return teamsUserMatchService.match(
                ImTeamsUserMatchRequestDTO.builder()
                        .channelType(requireText(request.getChannelType(), "channelType can not be blank"))
                        .users(request.getUsers())
                        .build(),
                userAuthority
        );
    }

    /**
     * 根据手机号获取用户列表
     *
     * @param request 手机号查询请求参数
     * @return 用户列表结果
     */
    @Override
    public ImUsersByMobileResultDTO getUsersByMobile(ImUsersByMobileRequestDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("Users by mobile request can not be null");
        }
        // Credentials must be present because their appId and appSecret are read below; without
        // this check those reads would fail with a NullPointerException instead of a clear
        // message.
        if (request.getCredentials() == null) {
            throw new IllegalArgumentException("credentials can not be null");
        }
        // channelType, mobile, appId and appSecret are required and trimmed. The bot, client and
        // robot-code fields are optional and become null when blank, so a botId of "   " reaches
        // the client as null.
        return usersByMobileClient.getUsersByMobile(
                ImUsersByMobileRequestDTO.builder()
                        .channelType(requireText(request.getChannelType(), "channelType can not be blank"))
                        .mobile(requireText(request.getMobile(), "mobile can not be blank"))
                        .credentials(ImChannelCredentialDTO.builder()
                                .appId(requireText(request.getCredentials().getAppId(), "appId can not be blank"))
                                .appSecret(requireText(request.getCredentials().getAppSecret(), "appSecret can not be blank"))
                                .botId(normalizeOptionalText(request.getCredentials().getBotId()))
                                .botSecret(normalizeOptionalText(request.getCredentials().getBotSecret()))
                                .clientId(normalizeOptionalText(request.getCredentials().getClientId()))
                                .clientSecret(normalizeOptionalText(request.getCredentials().getClientSecret()))
                                .robotCode(normalizeOptionalText(request.getCredentials().getRobotCode()))
                                .build())
                        .build()
        );
    }

    /**
     * 构建确定性会话ID
     *
     * @param channelType 渠道类型
     * @param doraUserName Dora用户名
     * @param agentId 智能体ID
     * @return 会话ID
     */
    String buildDeterministicSessionId(String channelType, String doraUserName, String agentId) {
        // Joins the three parts as given, with no trimming, under a fixed prefix. For example,
        // channelType "wecom", user "alice" and agent "a1" give "dora-im_wecom_alice_a1".
        return "dora-im_" + channelType + "_" + doraUserName + "_" + agentId;
    }

    /**
     * 校验投递请求参数
     *
     * @param request 投递请求对象
     */
    private void validateDeliveryRequest(ImChannelDeliveryRequestDTO request) {
        // Checks the required fields but discards the trimmed values. Later steps trim again:
        // resolveConnectionId trims channel and agent, and deliver() trims message type and
        // content.
        if (request == null) {
            throw new IllegalArgumentException("Delivery request can not be null");
        }
        requireText(request.getChannelType(), "channelType can not be blank");
        requireText(request.getAgentId(), "agentId can not be blank");
        requireText(request.getMessageType(), "messageType can not be blank");
        requireText(request.getContent(), "content can not be blank");
    }

    /**
     * 校验投递会话文件信息
     *
     * @param request 投递请求对象
     * @param userAuthority 当前登录用户权限
     * @return 会话文件信息
     */
    private DeliverySessionFiles validateDeliverySessionFiles(ImChannelDeliveryRequestDTO request, UserAuthority userAuthority) {
        String sessionId = normalizeOptionalText(request.getSessionId());
        List<String> artifacts = normalizeTextList(request.getArtifacts());
        List<String> attachments = normalizeTextList(request.getAttachments());
        // Without a session there is no whitelist to check files against, so any artifact or
        // attachment is refused. The message is the same one used for a missing session.
        if (sessionId == null) {
            if (!artifacts.isEmpty() || !attachments.isEmpty()) {
                throw new IllegalArgumentException("Session does not exist or access is denied");
            }
            return new DeliverySessionFiles(null, artifacts, attachments);
        }
        // A null result is treated as either a missing session or one the current user may not
        // read; both cases get the same message.
        AgentSession session = doraSessionService.getSession(sessionId, userAuthority);
        if (session == null) {
            throw new IllegalArgumentException("Session does not exist or access is denied");
        }
        // Both agent ids are compared after trimming, so "a1 " matches "a1". A session with a
        // blank agent id is rejected outright.
        if (isBlank(session.getAgentId()) || !session.getAgentId().trim().equals(request.getAgentId().trim())) {
            throw new IllegalArgumentException("Session does not match the agent");
        }
        // The checkpoint history is loaded only when files were named. Attachments are checked
        // against the same artifact set as artifacts.
        if (!artifacts.isEmpty() || !attachments.isEmpty()) {
            Set<String> allowedArtifacts = loadSessionArtifactWhitelist(sessionId, userAuthority);
            requireWhitelistedSessionFiles(artifacts, allowedArtifacts);
            requireWhitelistedSessionFiles(attachments, allowedArtifacts);
        }
        // Both lists have already been normalized and checked, and the session id returned here is
        // the one forwarded to the delivery client.
        return new DeliverySessionFiles(sessionId, artifacts, attachments);
    }

    /**
     * 加载会话产物白名单
     *
     * @param sessionId 会话ID
     * @param userAuthority 当前登录用户权限
     * @return 产物白名单
     */
    private Set<String> loadSessionArtifactWhitelist(String sessionId, UserAuthority userAuthority) {
        AgentCoreBridgeThreadHistory history = doraSessionService.getLatestSessionHistory(sessionId, userAuthority);
        // A session with no history or checkpoint yet has no artifacts, so every named file is
        // refused with the same message used for an unlisted file.
        if (history == null || history.getCheckpoint() == null) {
            throw new IllegalArgumentException("Artifact does not belong to the current session");
        }
        AgentCoreBridgeThreadCheckPoint latestCheckpoint = history.getCheckpoint();
        if (latestCheckpoint == null
                || latestCheckpoint.getValues() == null
                || latestCheckpoint.getValues().getArtifacts() == null) {
            throw new IllegalArgumentException("Artifact does not belong to the current session");
        }
        // Entries are trimmed and blank or null ones dropped, and the set collapses duplicates.
        // ["out/a.csv ", "", null] becomes {"out/a.csv"}.
        Set<String> allowedArtifacts = new HashSet<>();
        for (String artifact : latestCheckpoint.getValues().getArtifacts()) {
            if (!isBlank(artifact)) {
                allowedArtifacts.add(artifact.trim());
            }
        }
        return allowedArtifacts;
    }

    /**
     * 校验会话文件是否在白名单中
     *
     * @param paths 文件路径列表
     * @param allowedArtifacts 允许的产物白名单
     */
    private void requireWhitelistedSessionFiles(List<String> paths, Set<String> allowedArtifacts) {
        // Matching is exact and case-sensitive on already trimmed strings, so "out/A.csv" fails
        // against "out/a.csv". The first path not in the set throws, and an empty list always
        // passes.
        for (String path : paths) {
            if (!allowedArtifacts.contains(path)) {
                throw new IllegalArgumentException("Artifact does not belong to the current session");
            }
        }
    }

    /**
     * 解析当前登录用户名
     *
     * @param userAuthority 当前登录用户权限
     * @return 用户名
     */
    private String resolveDoraUserName(UserAuthority userAuthority) {
        // A null authority and a blank user name produce the same message, so callers cannot tell
        // the two cases apart.
        if (userAuthority == null) {
            throw new IllegalArgumentException("Current login user can not be null");
        }
        return requireText(userAuthority.getUserName(), "Current login user can not be null");
    }

    /**
     * 解析连接ID
     *
     * @param channelType 渠道类型
     * @param agentId 智能体ID
     * @return 连接ID
     */
    private String resolveConnectionId(String channelType, String agentId) {
        // The binding is looked up by the trimmed channel type and agent id. A missing binding and
        // one with a blank connection id are reported the same way.
        ImBotBindingEntity entity = botBindingRepo.findByAgentId(channelType.trim(), agentId.trim());
        if (entity == null || isBlank(entity.getConnectionId())) {
            throw new IllegalArgumentException("IM bot binding for the agent not found");
        }
        return entity.getConnectionId().trim();
    }

    /**
     * 解析投递身份标识
     *
     * @param channelType 渠道类型
     * @param doraUserName Dora用户名
     * @return 投递身份标识
     */
    private String resolveDeliveryIdentity(String channelType, String doraUserName) {
        // Only the channel type is trimmed here. Both callers pass a user name already trimmed by
        // requireText, and a blank identity means the user has no match on that channel.
        String deliveryIdentity = userMatchService.resolveDeliveryIdentity(channelType.trim(), doraUserName);
        if (isBlank(deliveryIdentity)) {
            throw new IllegalArgumentException("Current login user has no matched IM delivery identity");
        }
        return deliveryIdentity.trim();
    }

    /**
     * 校验并去除文本首尾空白
     *
     * @param value 输入文本
     * @param message 抛出异常的消息
     * @return 清洗后的文本
     */
    private String requireText(String value, String message) {
        // Returns the trimmed value, so "  x " gives "x", while null, "" or "   " throw with the
        // given message.
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * 规范化可选文本字段
     *
     * @param value 输入文本
     * @return 去除首尾空白后的文本，或null
     */
    private String normalizeOptionalText(String value) {
        // Optional counterpart of requireText: null, "" and "   " all become null instead of
        // throwing.
        return isBlank(value) ? null : value.trim();
    }

    /**
     * 获取默认文本
     *
     * @param value 输入文本
     * @param defaultValue 默认值
     * @return 输入文本或默认值
     */
    private String defaultText(String value, String defaultValue) {
        // A blank value yields defaultValue exactly as passed, untrimmed, while a non-blank value
        // is trimmed.
        return isBlank(value) ? defaultValue : value.trim();
    }

    /**
     * 规范化文本列表，去除空白值和两端空格
     *
     * @param values 文本列表
     * @return 规范化后的文本列表
     */
    private List<String> normalizeTextList(List<String> values) {
        // A null list becomes an empty list. Otherwise a new list keeps the original order, drops
        // null and blank entries, trims the rest and keeps duplicates, so [" a", "", null, "a"]
        // gives ["a", "a"].
        if (values == null) {
            return Collections.emptyList();
        }
        return values.stream()
                .filter(value -> !isBlank(value))
                .map(String::trim)
                .collect(Collectors.toList());
    }

    /**
     * 判断文本是否为空或空白字符
     *
     * @param value 输入文本
     * @return 是否为空白
     */
    private boolean isBlank(String value) {
        // Whitespace follows String.trim, so only characters up to U+0020 count as blank; other
        // Unicode spaces make a value non-blank.
        return value == null || value.trim().isEmpty();
    }

    /**
     * 会话文件信息类，包含会话ID、产物列表和附件列表
     */
    private static class DeliverySessionFiles {

        /**
         * Holds the outcome of session validation. sessionId is null when the request named no
         * session, and in that case both lists are empty.
         */
        private final String sessionId;
        private final List<String> artifacts;
        private final List<String> attachments;

        /**
         * 构造会话文件信息实例
         *
         * @param sessionId 会话ID
         * @param artifacts 产物列表
         * @param attachments 附件列表
         */
        private DeliverySessionFiles(String sessionId, List<String> artifacts, List<String> attachments) {
            this.sessionId = sessionId;
            // Copying into new ArrayLists keeps later changes to the caller's lists out of this
            // holder, even when the input was an immutable empty list.
            this.artifacts = new ArrayList<>(artifacts);
            this.attachments = new ArrayList<>(attachments);
        }

        /**
         * 获取会话ID
         *
         * @return 会话ID
         */
        private String getSessionId() {
            return sessionId;
        }

        /**
         * 获取产物列表
         *
         * @return 产物列表
         */
        private List<String> getArtifacts() {
            // Returns the internal copy itself, so a caller that changes it changes what is sent
            // to the delivery client.
            return artifacts;
        }

        /**
         * 获取附件列表
         *
         * @return 附件列表
         */
        private List<String> getAttachments() {
            return attachments;
        }
    }

    /**
     * 不支持的钉钉用户客户端实现
     */
    private static class UnsupportedImDingtalkUserClient implements ImDingtalkUserClient {

        /**
         * Placeholder that throws on every call; the shorter constructors put it in place so the
         * service can still be built without a real Dingtalk client.
         */
        @Override
        public void testConnection(String corpId, String clientId, String clientSecret) {
            throw new UnsupportedOperationException("ImDingtalkUserClient is required");
        }

        @Override
        public ImDingtalkUsersResultDTO getUsers(ImDingtalkUsersRequestDTO request) {
            throw new UnsupportedOperationException("ImDingtalkUserClient is required");
        }
    }

    /**
     * 不支持的Teams用户客户端实现
     */
    private static class UnsupportedImTeamsUserClient implements ImTeamsUserClient {

        /**
         * Throws on every call, whatever the request.
         */
        @Override
        public ImTeamsUsersResultDTO getUsers(ImTeamsUsersRequestDTO request) {
            throw new UnsupportedOperationException("ImTeamsUserClient is required");
        }
    }

    /**
     * 不支持的Teams用户匹配服务实现
     */
    private static class UnsupportedImTeamsUserMatchService implements ImTeamsUserMatchService {

        /**
         * Placeholder put in by both shorter constructors; any Teams match request reaching it
         * fails with UnsupportedOperationException.
         */
        @Override
        public ImTeamsUserMatchResultDTO match(ImTeamsUserMatchRequestDTO request, UserAuthority userAuthority) {
            throw new UnsupportedOperationException("ImTeamsUserMatchService is required");
        }
    }
}
