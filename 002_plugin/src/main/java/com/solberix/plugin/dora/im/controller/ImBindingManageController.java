/*
 * Exposes the admin HTTP endpoints under /external/api/im/config for bot bindings, user mappings,
 * match mode, user search, contact-sheet parsing and per-channel integration settings. POST
 * handlers take @Valid bodies and pass their normalized getters to one of three services. GET
 * handlers pass raw query parameters. Every endpoint except the callback check goes through
 * handleBusinessResponse, either directly or through handleBusinessAction, so all errors are
 * mapped the same way. The class-level permission annotation covers every method unless a method
 * overrides it: two lookups opt out of permission and login checks, and the user-name search asks
 * for a specific permission code.
 */
package com.solberix.plugin.dora.im.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.im.config.ImWecomUseridResolverConfig;
import com.solberix.plugin.dora.im.controller.request.ImBotAgentBindRequest;
import com.solberix.plugin.dora.im.controller.request.ImBotAgentUnbindRequest;
import com.solberix.plugin.dora.im.controller.request.ImDingtalkAppIntegrationConfigRequest;
import com.solberix.plugin.dora.im.controller.request.ImFeishuAppIntegrationConfigRequest;
import com.solberix.plugin.dora.im.controller.request.ImJavaGatewayConfigRequest;
import com.solberix.plugin.dora.im.controller.request.ImTelegramWebhookConfigRequest;
import com.solberix.plugin.dora.im.controller.request.ImTelegramWebhookInfoRequest;
import com.solberix.plugin.dora.im.controller.request.ImUserMappingBatchBindRequest;
import com.solberix.plugin.dora.im.controller.request.ImUserMappingBindRequest;
import com.solberix.plugin.dora.im.controller.request.ImUserMappingClearRequest;
import com.solberix.plugin.dora.im.controller.request.ImUserMappingUnbindRequest;
import com.solberix.plugin.dora.im.controller.request.ImUserMatchModeUpdateRequest;
import com.solberix.plugin.dora.im.controller.request.ImWecomUseridResolverConfigRequest;
import com.solberix.plugin.dora.im.controller.request.ImWecomUseridResolverConnectionTestRequest;
import com.solberix.plugin.dora.im.controller.request.ImWecomUseridResolverServerConfigRequest;
import com.solberix.plugin.dora.im.controller.support.ImBusinessErrorResponseResolver;
import com.solberix.plugin.dora.im.controller.support.ImMultipartFormRequestUtil;
import com.solberix.plugin.dora.im.exception.ImBusinessException;
import com.solberix.plugin.dora.im.exception.ImValidationException;
import com.solberix.plugin.dora.im.service.ImBindingService;
import com.solberix.plugin.dora.im.service.ImContactAccountParseService;
import com.solberix.plugin.dora.im.service.ImUserMatchModeConfigService;
import com.solberix.plugin.dora.im.service.support.WecomUseridResolverCrypto;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.utils.DecisionServiceUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.multipart.MultipartFile;

import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

/**
 * IM 绑定与用户映射管理 Controller。
 * <p>
 * 统一处理 `/im/config` 下的管理面接口，包括：
 * - Bot-Agent 绑定的增删改查与连接健康查询
 * - 企微 userid resolver 配置与连通性测试
 * - 企微 callback URL 验证
 * - 飞书 / 钉钉企业应用集成配置管理
 * - 用户映射的增删改查
 * - 用户匹配模式配置管理
 * - 可见用户搜索与联系人表格解析
 */
@RestController
@RequestMapping("/external/api/im/config")
@DoraPermission
public class ImBindingManageController {
    /**
     * Main collaborator: bot bindings, user mappings, integration configs, the Java gateway,
     * Telegram webhooks and visible-user search all delegate here.
     */
    private final ImBindingService bindingService;
    /**
     * Used only by the two user match-mode endpoints.
     */
    private final ImUserMatchModeConfigService matchModeConfigService;
    /**
     * Used only by parseAccounts.
     */
    private final ImContactAccountParseService contactAccountParseService;
    /**
     * Receives every RuntimeException that is not an ImBusinessException, through a callback that
     * rethrows it.
     */
    private final ExceptionHandler aiExceptionHandler;
    /**
     * Turns ImBusinessException into an error Response. Both constructors take it as an instance
     * rather than looking it up in the context.
     */
    private final ImBusinessErrorResponseResolver businessErrorResponseResolver;

    /**
     * 创建 BI 容器使用的绑定管理 Controller。
     * <p>
     * 通过 {@link ConversationContext} 获取核心依赖：
     * - 绑定服务 / 匹配模式服务 / 联系人解析服务（IM 核心功能）
     * - 异常处理器和业务错误解析器
     */
    public ImBindingManageController() {
        // Looks up the services and the exception handler from ConversationContext once, at
        // construction, and keeps those instances for the controller's lifetime. The error
        // resolver is created directly.
        this(
                ConversationContext.getBean(ImBindingService.class),
                ConversationContext.getBean(ImUserMatchModeConfigService.class),
                ConversationContext.getBean(ImContactAccountParseService.class),
                ConversationContext.getBean(ExceptionHandler.class),
                new ImBusinessErrorResponseResolver()
        );
    }

    /**
     * 创建绑定管理 Controller。
     *
     * @param bindingService 绑定服务
     * @param matchModeConfigService 匹配模式服务
     * @param contactAccountParseService 联系人解析服务
     * @param aiExceptionHandler AI 异常处理器
     * @param businessErrorResponseResolver 业务错误解析器
     */
    ImBindingManageController(ImBindingService bindingService,
                              ImUserMatchModeConfigService matchModeConfigService,
                              ImContactAccountParseService contactAccountParseService,
                              ExceptionHandler aiExceptionHandler,
                              ImBusinessErrorResponseResolver businessErrorResponseResolver) {
        // Package-private, so only same-package code can inject collaborators this way. Values are
        // stored as given, with no null checks.
        this.bindingService = bindingService;
        this.matchModeConfigService = matchModeConfigService;
        this.contactAccountParseService = contactAccountParseService;
        this.aiExceptionHandler = aiExceptionHandler;
        this.businessErrorResponseResolver = businessErrorResponseResolver;
    }

    /**
     * 绑定机器人与 Dora Agent。
     */
    @PostMapping("/bot-agent/bind")
    public Response bindBotBinding(@Valid @RequestBody ImBotAgentBindRequest request) {
        // @Valid is checked when the body is bound, before this method runs, so an invalid body
        // never reaches handleBusinessAction. Only the normalized getters feed the service.
        return handleBusinessAction(() -> bindingService.bindBotBinding(
                request.getNormalizedChannelType(),
                request.getNormalizedCredentials(),
                request.getNormalizedAgentId()
        ), "bind bot binding failed");
    }

    /**
     * 更新机器人绑定信息。
     */
    @PostMapping("/bot-agent/update")
    public Response updateBotBinding(@Valid @RequestBody ImBotAgentBindRequest request) {
        // Reuses ImBotAgentBindRequest, so the bind and update bodies share one shape and one set
        // of validation rules. Only the service method differs.
        return handleBusinessAction(() -> bindingService.updateBotBinding(
                request.getNormalizedChannelType(),
                request.getNormalizedCredentials(),
                request.getNormalizedAgentId()
        ), "update bot-agent failed");
    }

    /**
     * 解除机器人绑定。
     */
    @PostMapping("/bot-agent/unbind")
    public Response unbindBotBinding(@Valid @RequestBody ImBotAgentUnbindRequest request) {
        // Unbinding is keyed on channel type and agent id only; no credentials are sent.
        return handleBusinessAction(() -> bindingService.unbindBotBinding(
                request.getNormalizedChannelType(),
                request.getNormalizedAgentId()
        ), "unbind bot-agent failed");
    }

    /**
     * 按 botId 查询 bot 绑定。
     */
    @GetMapping("/bot-agent/by-bot")
    public Response getBotBindingByBotId(@RequestParam String channelType, @RequestParam String botId) {
        // Query parameters are passed as received, with no normalization applied here, unlike the
        // POST bodies, which go through getNormalized getters.
        return handleBusinessResponse(
                () -> Response.ok(bindingService.getBotBindingByBotId(channelType, botId)),
                "get bot binding by botId failed"
        );
    }

    /**
     * 按 agentId 查询 bot 绑定。
     */
    @GetMapping("/bot-agent/by-agent")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response getBotBindingByAgentId(@RequestParam String channelType, @RequestParam String agentId) {
        // This lookup opts out of both the permission and the login check, so it can be called
        // without a session.
        return handleBusinessResponse(
                () -> Response.ok(bindingService.getBotBindingByAgentId(channelType, agentId)),
                "get bot binding by agentId failed"
        );
    }

    /**
     * 按 agentId 查询 bot 连接健康状态。
     */
    @GetMapping("/bot-agent/health")
    public Response getBotConnectionHealthByAgentId(@RequestParam String channelType, @RequestParam String agentId) {
        // Health is looked up by channel type and agent id. Failures are mapped like the other
        // lookups.
        return handleBusinessResponse(
                () -> Response.ok(bindingService.getBotConnectionHealthByAgentId(channelType, agentId)),
                "get bot connection health by agentId failed"
        );
    }

    /**
     * 单条用户映射绑定。
     */
    @PostMapping("/user-mapping/bind")
    public Response bindUserMapping(@Valid @RequestBody ImUserMappingBindRequest request) {
        // Returns Response.success with no payload. The batch variant below returns the service
        // result instead.
        return handleBusinessAction(() -> bindingService.bindUserMapping(
                request.getNormalizedChannelType(),
                request.getNormalizedExternalIdentity(),
                request.getNormalizedExternalDisplayName(),
                request.getNormalizedDoraUserName()
        ), "bind user mapping failed");
    }

    /**
     * 批量用户映射绑定。
     */
    @PostMapping("/user-mapping/batch-bind")
    public Response batchBindUserMapping(@Valid @RequestBody ImUserMappingBatchBindRequest request) {
        // Items are converted through request.toItemDTOs(). Whatever the service returns is
        // wrapped in Response.ok.
        return handleBusinessResponse(
                () -> Response.ok(bindingService.batchBindUserMapping(
                        request.getNormalizedChannelType(),
                        request.toItemDTOs()
                )),
                "batch bind user mapping failed"
        );
    }

    /**
     * 更新用户映射。
     */
    @PostMapping("/user-mapping/update")
    public Response updateUserMapping(@Valid @RequestBody ImUserMappingBindRequest request) {
        // Uses the same request type and argument order as bindUserMapping; only the service
        // method differs.
        return handleBusinessAction(() -> bindingService.updateUserMapping(
                request.getNormalizedChannelType(),
                request.getNormalizedExternalIdentity(),
                request.getNormalizedExternalDisplayName(),
                request.getNormalizedDoraUserName()
        ), "update user mapping failed");
    }

    /**
     * 解除用户映射绑定（按 externalIdentity + doraUserName 双维度）。
     */
    @PostMapping("/user-mapping/unbind")
    public Response unbindUserMapping(@Valid @RequestBody ImUserMappingUnbindRequest request) {
        // Passes both the external identity and the user name, whereas each lookup below takes
        // only one of them.
        return handleBusinessAction(() -> bindingService.unbindUserMapping(
                request.getNormalizedChannelType(),
                request.getNormalizedExternalIdentity(),
                request.getNormalizedDoraUserName()
        ), "unbind user mapping failed");
    }

    /**
     * 按外部 externalIdentity 查询用户映射。
     */
    @GetMapping("/user-mapping/by-name")
    public Response getUserMappingByExternalIdentity(@RequestParam String channelType,
                                                     @RequestParam String externalIdentity) {
        // The path says by-name but the required parameter is externalIdentity, so clients must
        // send externalIdentity.
        return handleBusinessResponse(
                () -> Response.ok(bindingService.getUserMappingByExternalIdentity(channelType, externalIdentity)),
                "get user mapping by externalIdentity failed"
        );
    }

    /**
     * 按 Dora 用户名查询用户映射。
     */
    @GetMapping("/user-mapping/by-dora-name")
    public Response getUserMappingByDoraUserName(@RequestParam String channelType,
                                                 @RequestParam String doraUserName) {
        // Reverse lookup by user name within the given channel.
        return handleBusinessResponse(
                () -> Response.ok(bindingService.getUserMappingByDoraUserName(channelType, doraUserName)),
                "get user mapping by doraUserName failed"
        );
    }

    /**
     * 列出指定渠道的用户映射。
     */
    @GetMapping("/user-mapping/list")
    public Response listUserMappings(@RequestParam("channelType") String channelType) {
        // The parameter name is explicit. The channel type is passed through without
        // normalization.
        return handleBusinessResponse(
                () -> Response.ok(bindingService.listUserMappings(channelType)),
                "list user mappings failed"
        );
    }

    /**
     * 清空指定渠道的用户映射。
     */
    @PostMapping("/user-mapping/clear")
    public Response clearUserMappings(@Valid @RequestBody ImUserMappingClearRequest request) {
        // Only the channel type is sent. The response carries no data, just success or the mapped
        // error.
        return handleBusinessAction(
                () -> bindingService.clearUserMappings(request.getNormalizedChannelType()),
                "clear user mappings failed"
        );
    }

    /**
     * 获取当前用户匹配模式。
     */
    @GetMapping("/user/match/mode")
    public Response getUserMatchMode(@RequestParam("channelType") String channelType) {
        // The channel type is raw here, while the update below uses the normalized value from its
        // body.
        return handleBusinessResponse(
                () -> Response.ok(matchModeConfigService.getMatchMode(channelType)),
                "get user match mode failed"
        );
    }

    /**
     * 更新用户匹配模式。
     */
    @PostMapping("/user/match/mode")
    public Response updateUserMatchMode(@Valid @RequestBody ImUserMatchModeUpdateRequest request) {
        // Returns the service's result for the update, wrapped in Response.ok.
        return handleBusinessResponse(
                () -> Response.ok(matchModeConfigService.updateMatchMode(
                        request.getNormalizedChannelType(),
                        request.getNormalizedMatchMode()
                )),
                "update user match mode failed"
        );
    }

    /**
     * 搜索当前用户在智能体管理中可见的用户姓名。
     */
    @GetMapping("/users/names")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response searchUserNames(HttpServletRequest request,
                                    @RequestParam(value = "keyword", required = false) String keyword,
                                    @RequestParam(value = "page", required = false, defaultValue = "1") int page,
                                    @RequestParam(value = "count", required = false, defaultValue = "50") int count) {
        // The current user name and id are resolved inside the supplier. A failure in
        // resolveCurrentUserId therefore lands in handleBusinessResponse's runtime branch. When
        // page or count are omitted they default to 1 and 50, so a bare keyword search asks for
        // page 1 with 50 entries.
        return handleBusinessResponse(
                () -> Response.ok(bindingService.searchManagedVisibleUserNames(
                        resolveCurrentUserName(request),
                        resolveCurrentUserId(request),
                        keyword,
                        page,
                        count
                )),
                "search managed visible user names failed"
        );
    }

    /**
     * 解析联系人映射表（multipart 上传）。
     */
    @PostMapping("/accounts/parse")
    public Response parseAccounts(HttpServletRequest request) {
        // Multipart fields are read by hand from the servlet request rather than bound as method
        // parameters.
        return handleBusinessResponse(() -> {
            try {
                // The required fields are read in this order. If any resolveRequired call throws
                // IllegalArgumentException, the later fields are not read and the message is
                // rethrown as ImValidationException.
                String channelType = ImMultipartFormRequestUtil.resolveRequiredTextField(request, "channelType");
                String doraUserNameColumn = ImMultipartFormRequestUtil.resolveRequiredTextField(request, "doraUserNameColumn");
                String externalIdentityColumn = ImMultipartFormRequestUtil.resolveRequiredTextField(request, "externalIdentityColumn");
                // The uploaded sheet is read last, after all three text fields.
                MultipartFile file = ImMultipartFormRequestUtil.resolveRequiredFile(request, "file");
                // Only getItems() of the parse result is returned. Any other data on the result
                // object is not sent to the client.
                return Response.ok(contactAccountParseService.parseAccounts(
                        channelType,
                        doraUserNameColumn,
                        externalIdentityColumn,
                        file
                ).getItems());
            } catch (IllegalArgumentException e) {
                // multipart 参数解析失败转换为校验异常
                throw new ImValidationException(e.getMessage());
            }
        }, "parse im contact accounts failed");
    }

    // ======================================================================
    // 企微 userid resolver 配置查询与配置
    // ======================================================================

    /**
     * 获取企微 userid resolver 配置。
     */
    @GetMapping("/wecom/userid-resolver")
    public Response getWecomUseridResolverConfig() {
        // Reads the stored resolver configuration through the binding service.
        return handleBusinessResponse(
                () -> Response.ok(bindingService.getWecomUseridResolverConfig()),
                "get wecom userid resolver config failed"
        );
    }

    /**
     * 配置企微 userid resolver（CorpId / CorpSecret / Token / EncodingAESKey）。
     */
    @PostMapping("/wecom/userid-resolver")
    public Response configWecomUseridResolver(@Valid @RequestBody ImWecomUseridResolverConfigRequest request) {
        // All four values are passed together, and the service result is returned to the caller.
        return handleBusinessResponse(() -> Response.ok(bindingService.configWecomUseridResolver(
                request.getNormalizedCorpId(),
                request.getNormalizedCorpSecret(),
                request.getNormalizedToken(),
                request.getNormalizedEncodingAesKey()
        )), "config wecom userid resolver failed");
    }

    /**
     * 保存企微 userid resolver 的 Token 和 EncodingAESKey。
     */
    @PostMapping("/wecom/userid-resolver/server")
    public Response saveWecomUseridResolverServerConfig(@Valid @RequestBody ImWecomUseridResolverServerConfigRequest request) {
        // A narrower endpoint that submits only the token and the AES key, separate from the
        // four-field endpoint above.
        return handleBusinessResponse(() -> Response.ok(bindingService.saveWecomUseridResolverServerConfig(
                request.getNormalizedToken(),
                request.getNormalizedEncodingAesKey()
        )), "save wecom userid resolver server config failed");
    }

    /**
     * 企微 callback URL 验证（GET 请求，企微侧发起）。
     */
    @GetMapping("/wecom/callback")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public String verifyWecomCallback(@RequestParam("msg_signature") String msgSignature,
                                      @RequestParam("timestamp") String timestamp,
                                      @RequestParam("nonce") String nonce,
                                      @RequestParam("echostr") String echostr) {
        // The stored config is fetched on every request; the controller does not cache it.
        ImWecomUseridResolverConfig config = ImWecomUseridResolverConfig.getInstance();
        // A new crypto helper is built per call from the stored token and AES key.
        WecomUseridResolverCrypto crypt = new WecomUseridResolverCrypto(
                config.getToken(), config.getEncodingAesKey(), "");
        // Returns the verification result as the raw body, not wrapped in Response. This method is
        // outside handleBusinessResponse, so exceptions from the config or the crypto helper go to
        // the framework unmapped.
        return crypt.verifyURL(msgSignature, timestamp, nonce, echostr);
    }

    /**
     * 测试企微 userid resolver 连通性。
     */
    @PostMapping("/wecom/userid-resolver/test")
    public Response testWecomUseridResolverConnection(@Valid @RequestBody ImWecomUseridResolverConnectionTestRequest request) {
        // Sends only the corp id and secret. Success returns an empty Response.success; failures
        // go through the shared error mapping.
        return handleBusinessAction(() -> bindingService.testWecomUseridResolverConfig(
                request.getNormalizedCorpId(),
                request.getNormalizedCorpSecret()
        ), "test wecom userid resolver connection failed");
    }

    // ======================================================================
    // 飞书企业应用集成
    // ======================================================================

    /**
     * 获取飞书 App 集成配置。
     */
    @GetMapping("/feishu/integration")
    public Response getFeishuAppIntegrationConfig() {
        // Reads the stored integration settings through the binding service.
        return handleBusinessResponse(
                () -> Response.ok(bindingService.getFeishuAppIntegrationConfig()),
                "get feishu app integration config failed"
        );
    }

    /**
     * 配置飞书企业内部应用（App ID + App Secret）。
     */
    @PostMapping("/feishu/integration")
    public Response configFeishuAppIntegration(@Valid @RequestBody ImFeishuAppIntegrationConfigRequest request) {
        // Saves the app id and secret, and returns the service result.
        return handleBusinessResponse(() -> Response.ok(bindingService.configFeishuAppIntegration(
                request.getNormalizedAppId(),
                request.getNormalizedAppSecret()
        )), "config feishu app integration failed");
    }

    // ======================================================================
    // 钉钉企业应用集成
    // ======================================================================

    /**
     * 获取钉钉 App 集成配置。
     */
    @GetMapping("/dingtalk/integration")
    public Response getDingtalkAppIntegrationConfig() {
        // Reads the stored integration settings through the binding service.
        return handleBusinessResponse(
                () -> Response.ok(bindingService.getDingtalkAppIntegrationConfig()),
                "get dingtalk app integration config failed"
        );
    }

    /**
     * 配置钉钉企业内部应用（Corp ID + Client ID + Client Secret）。
     */
    @PostMapping("/dingtalk/integration")
    public Response configDingtalkAppIntegration(@Valid @RequestBody ImDingtalkAppIntegrationConfigRequest request) {
        // Three values are sent together: corp id, client id and client secret.
        return handleBusinessResponse(() -> Response.ok(bindingService.configDingtalkAppIntegration(
                request.getNormalizedCorpId(),
                request.getNormalizedClientId(),
                request.getNormalizedClientSecret()
        )), "config dingtalk app integration failed");
    }

    // ======================================================================
    // Java 网关端点配置
    // ======================================================================

    /**
     * 配置 Java 网关端点。
     */
    @PostMapping("/java-gateway")
    public Response configJavaGateway(@Valid @RequestBody ImJavaGatewayConfigRequest request) {
        // Only the normalized endpoint value is passed. The service result is returned.
        return handleBusinessResponse(() -> Response.ok(bindingService.configJavaGateway(
                request.getNormalizedJavaImEndpoint()
        )), "config java gateway failed");
    }

    /**
     * 配置 Telegram webhook 地址与校验密钥。
     */
    @PostMapping("/telegram/webhook")
    public Response configTelegramWebhook(@Valid @RequestBody ImTelegramWebhookConfigRequest request) {
        // Bot key, webhook URL and secret go to the service together.
        return handleBusinessResponse(() -> Response.ok(bindingService.configTelegramWebhook(
                request.getNormalizedBotKey(),
                request.getNormalizedWebhookUrl(),
                request.getNormalizedWebhookSecret()
        )), "config telegram webhook failed");
    }

    /**
     * 查询 Telegram webhook 当前状态。
     */
    @PostMapping("/telegram/webhook/info")
    public Response getTelegramWebhookInfo(@Valid @RequestBody ImTelegramWebhookInfoRequest request) {
        // Uses POST with a body even though it only reads state, so the bot key travels in the
        // body rather than the query string.
        return handleBusinessResponse(() -> Response.ok(bindingService.getTelegramWebhookInfo(
                request.getNormalizedBotKey()
        )), "get telegram webhook info failed");
    }

    /** 将 Runnable 动作包装为 Response 处理模板。 */
    private Response handleBusinessAction(Runnable action, String logMessage) {
        // Adapts a void action to the supplier form. Response.success is built only after run()
        // returns normally; a thrown exception skips it and reaches the catch blocks.
        return handleBusinessResponse(() -> {
            action.run();
            return Response.success();
        }, logMessage);
    }

    /** 将业务逻辑包装为 Response 处理模板（统一异常处理与错误码映射）。 */
    private Response handleBusinessResponse(Supplier<Response> responseSupplier, String logMessage) {
        try {
            // The supplier is evaluated inside the try, so argument resolution and service calls
            // in the lambdas are all covered by the catches below.
            return responseSupplier.get();
        } catch (ImBusinessException e) {
            // Checked before the general RuntimeException branch, so any ImBusinessException is
            // resolved here, with null as the second argument and the caller's log message.
            return businessErrorResponseResolver.resolve(e, null, logMessage);
        } catch (RuntimeException e) {
            // The handler takes a callback. Rethrowing e inside it hands the original exception
            // unchanged to the handler. Checked exceptions cannot arrive here, because
            // Supplier.get cannot throw them.
            return aiExceptionHandler.handleException(() -> {
                throw e;
            }, logMessage);
        }
    }

    /**
     * Delegates to the platform utility that reads the logged-in user name from the request.
     */
    private String resolveCurrentUserName(HttpServletRequest request) {
        return DecisionServiceUtils.getUserNameFromRequest(request);
    }

    /**
     * The user service is fetched from the service manager on each call.
     */
    private String resolveCurrentUserId(HttpServletRequest request) {
        try {
            DecisionUserServiceProvider userService = (DecisionUserServiceProvider) DecisionServiceManager.getInstance()
                    .getService(DecisionUserServiceProvider.class);
            return userService.getCurrentUserId(request);
        } catch (Exception exception) {
            // Any exception, checked or not, is wrapped in RuntimeException. From searchUserNames
            // this ends up in the generic handler rather than the business resolver.
            throw new RuntimeException(exception);
        }
    }
}
