/*
 * Serves the OpenClaw external HTTP API: streaming chat with published agents over server-sent
 * events, interrupting a chat, listing, reading, creating, saving and publishing agents, listing
 * skills, LLM configs and sessions, reading session history, and fetching or downloading
 * artifacts. Each endpoint reads the caller's auth info from OpenClawSecurityContext, usually
 * through buildRequestContext, which also trims the channel and trace ids and resolves a locale.
 * It then passes builder-made DTOs to OpenClawAgentIntegrationService or to the artifact services.
 * Every endpoint clears OpenClawSecurityContext when it finishes, either through
 * handleOpenClawRequest or through its own finally block, so auth info has to be read before the
 * handler returns.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.dora.agent.anno.OpenClawApiPermission;
import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyGroup;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactService;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactTransferService;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentInterruptRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAuthInfoDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawChatRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawPublishAgentRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawRequestContextDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSessionHistoryRequestDTO;
import com.solberix.plugin.dora.agent.service.integration.OpenClawAgentIntegrationService;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraAuthSource;
import com.solberix.plugin.dora.controller.request.OpenClawAgentChatRequest;
import com.solberix.plugin.dora.controller.request.OpenClawAgentEditableConfigRequest;
import com.solberix.plugin.dora.controller.request.OpenClawAgentInterruptRequest;
import com.solberix.plugin.dora.controller.request.OpenClawArtifactRequest;
import com.solberix.plugin.dora.controller.request.OpenClawCreateAgentPayloadRequest;
import com.solberix.plugin.dora.controller.request.OpenClawPublishAgentRequest;
import com.solberix.plugin.dora.controller.request.OpenClawSessionHistoryRequest;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.IOException;
import java.util.Locale;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

/**
 * Every endpoint sits under /external/api/openclaw with the OPENCLAW auth source. Each method also
 * carries its own OpenClawApiPermission code and sets LoginStatusChecker to not required, so the
 * caller's identity is taken from OpenClawSecurityContext rather than from a login session. Only
 * create, save and publish use the WRITE key group.
 */
@RestController
@RequestMapping("/external/api/openclaw")
@DoraPermission(authSource = DoraAuthSource.OPENCLAW)
public class OpenClawAgentIntegrationController {
    /**
     * Emitter timeout for the chat stream: 20 * 60 * 1000 = 1,200,000 ms, which is twenty minutes.
     * The trailing L makes the last multiplication run in long arithmetic.
     */
    private static final long SSE_TIMEOUT_MS = 20 * 60 * 1000L;
    /**
     * I18n key for the 400 text sent by sseChat when building its request context fails. The text
     * is looked up in a locale resolved without the requested tag.
     */
    private static final String INVALID_LOCALE_MESSAGE_KEY = "Fine-Plugin-ChatBI_Dora_OpenClaw_Invalid_Locale";

    /**
     * Each bean is fetched from ConversationContext when the controller is constructed, so it must
     * already be registered by then. The same instances then serve every request.
     */
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);
    private final OpenClawAgentIntegrationService openClawAgentIntegrationService =
            ConversationContext.getBean(OpenClawAgentIntegrationService.class);
    private final UserLanguageConfigService languageService =
            ConversationContext.getBean(UserLanguageConfigService.class);
    private final AgentArtifactService artifactService =
            ConversationContext.getBean(AgentArtifactService.class);
    private final AgentArtifactTransferService artifactTransferService =
            ConversationContext.getBean(AgentArtifactTransferService.class);

    @PostMapping("/sse/chat")
    @OpenClawApiPermission(
            permissionCode = "openclaw:chat:sse",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Chat_Sse"
    )
    @LoginStatusChecker(required = false)
    public SseEmitter sseChat(@Valid @RequestBody OpenClawAgentChatRequest request,
                               HttpServletRequest httpRequest,
                               HttpServletResponse response) throws IOException {
        // The outer try exists so that the finally clears the security context on every path,
        // including the early 400 return and any exception thrown by chatSse.
        try {
            final OpenClawRequestContextDTO requestContext;
            try {
                // Only this call passes the request's own language tag. Any
                // IllegalArgumentException raised while building the context is treated as an
                // invalid locale.
                requestContext = buildRequestContext(
                        request.getChannelType(),
                        request.getTraceId(),
                        false,
                        httpRequest,
                        request.getLocale()
                );
            } catch (IllegalArgumentException exception) {
                FineLoggerFactory.getLogger()
                        .info("Invalid OpenClaw chat locale, locale={}", request.getLocale());
                // The fallback uses the resolveLocale overload without a requested tag, so the
                // error text can still be localized. getAuthInfo throws SecurityException here
                // when auth info is absent, and that exception is not caught.
                Locale fallbackLocale = languageService.resolveLocale(
                        getAuthInfo(httpRequest).getUserAuthority(),
                        httpRequest
                );
                // sendError writes a 400 status with the localized message. After this the servlet
                // response counts as committed.
                response.sendError(
                        javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST,
                        DoraI18nUtils.getText(fallbackLocale, INVALID_LOCALE_MESSAGE_KEY)
                );
                // Returning null hands no emitter back, because the error response has already
                // been written.
                return null;
            }
            SseEmitter sseEmitter = new SseEmitter(SSE_TIMEOUT_MS);
            // Headers are set before chatSse is called, so they are in place before the service
            // can write any event to the emitter.
            setSseHeaders(response);
            // The trim calls expect validation to leave these fields non-null. Here queryId is
            // passed untrimmed, while interrupt trims it. The service is handed the emitter to
            // write to, and this method returns that same emitter.
            openClawAgentIntegrationService.chatSse(OpenClawChatRequestDTO.builder()
                    .publishedAgentId(request.getPublishedAgentId().trim())
                    .externalSessionKey(request.getExternalSessionKey().trim())
                    .queryId(request.getQueryId())
                    .userMessage(request.getUserMessage().trim())
                    .requestContext(requestContext)
                    .build(), sseEmitter);
            return sseEmitter;
        } finally {
            // This clear runs as soon as the emitter is returned, even though the stream may still
            // be running. The auth details the stream needs are carried in requestContext, which
            // was built earlier.
            OpenClawSecurityContext.clear();
        }
    }

    @PostMapping("/interrupt")
    @OpenClawApiPermission(
            permissionCode = "openclaw:chat:interrupt",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Interrupt"
    )
    @LoginStatusChecker(required = false)
    public Response interrupt(@Valid @RequestBody OpenClawAgentInterruptRequest request,
                              HttpServletRequest httpRequest) {
        // Trims all three ids, including queryId. It passes userConfirmed as false and resolves
        // the locale without a requested tag.
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
            openClawAgentIntegrationService.interrupt(OpenClawAgentInterruptRequestDTO.builder()
                    .publishedAgentId(request.getPublishedAgentId().trim())
                    .externalSessionKey(request.getExternalSessionKey().trim())
                    .queryId(request.getQueryId().trim())
                    .requestContext(buildRequestContext(
                            request.getChannelType(),
                            request.getTraceId(),
                            false,
                            httpRequest
                    ))
                    .build());
            return Response.success();
        }, "openclaw interrupt chat error"));
    }

    @GetMapping("/agents")
    @OpenClawApiPermission(
            permissionCode = "openclaw:agents:list",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Agents_List"
    )
    @LoginStatusChecker(required = false)
    public Response agents(HttpServletRequest httpRequest) {
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
            // Called only for its check. The result is discarded, but a missing auth entry throws
            // SecurityException before any agents are listed.
            getAuthInfo(httpRequest);
            return Response.ok(openClawAgentIntegrationService.listAgents());
        }, "openclaw list agents error"));
    }

    @GetMapping("/agents/{publishedAgentId}")
    @OpenClawApiPermission(
            permissionCode = "openclaw:agents:detail",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Agents_Detail"
    )
    @LoginStatusChecker(required = false)
    public Response agent(@PathVariable @NotBlank(message = "publishedAgentId cannot be empty") String publishedAgentId,
                          HttpServletRequest httpRequest) {
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
            // Auth is checked first, so an unauthenticated call fails before the id is validated.
            getAuthInfo(httpRequest);
            // requireNotBlank checks the path variable again and passes on the trimmed value, so "
            // a1 " is looked up as "a1".
            return Response.ok(openClawAgentIntegrationService.getPublishedAgent(
                    requireNotBlank(publishedAgentId, "publishedAgentId cannot be empty")));
        }, "openclaw get agent error"));
    }

    @GetMapping("/agents/{agentId}/editable")
    @OpenClawApiPermission(
            permissionCode = "openclaw:agents:editable",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Agents_Editable"
    )
    @LoginStatusChecker(required = false)
    public Response editableAgent(@PathVariable @NotBlank(message = "agentId cannot be empty") String agentId,
                                  @RequestParam @NotBlank(message = "channelType cannot be empty") String channelType,
                                  @RequestParam(required = false) String traceId,
                                  HttpServletRequest httpRequest) {
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
            // The context is built only for its checks: auth info must exist and channelType must
            // not be blank. The DTO is discarded, and the editable agent is looked up by agentId
            // alone.
            buildRequestContext(
                    requireNotBlank(channelType, "channelType cannot be empty"),
                    traceId,
                    false,
                    httpRequest
            );
            return Response.ok(openClawAgentIntegrationService.getEditableAgent(
                    requireNotBlank(agentId, "agentId cannot be empty")));
        }, "openclaw get editable agent error"));
    }

    @PostMapping("/agents/create")
    @OpenClawApiPermission(
            permissionCode = "openclaw:agents:create",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Agents_Create",
            keyGroup = OpenClawKeyGroup.WRITE
    )
    @LoginStatusChecker(required = false)
    public Response createAgent(@Valid @RequestBody OpenClawCreateAgentPayloadRequest request,
                                HttpServletRequest httpRequest) {
        // Java evaluates arguments left to right, so toUpsertRequestDTO runs before
        // buildRequestContext. The userConfirmed flag comes from the request rather than being
        // fixed to false.
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() ->
                Response.ok(openClawAgentIntegrationService.createAgentDraft(
                        request.toUpsertRequestDTO(),
                        buildRequestContext(
                                request.getChannelType(),
                                request.getTraceId(),
                                request.isUserConfirmed(),
                                httpRequest
                        )
                )),
                "openclaw create agent draft error"));
    }

    @PostMapping("/agents/save")
    @OpenClawApiPermission(
            permissionCode = "openclaw:agents:save",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Agents_Save",
            keyGroup = OpenClawKeyGroup.WRITE
    )
    @LoginStatusChecker(required = false)
    public Response saveAgent(@Valid @RequestBody OpenClawAgentEditableConfigRequest request,
                              HttpServletRequest httpRequest) {
        // Same flow as createAgent. The request converts itself into the upsert DTO, and its
        // userConfirmed flag is forwarded into the context.
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() ->
                Response.ok(openClawAgentIntegrationService.saveEditableAgent(
                        request.toUpsertRequestDTO(),
                        buildRequestContext(
                                request.getChannelType(),
                                request.getTraceId(),
                                request.isUserConfirmed(),
                                httpRequest
                        )
                )),
                "openclaw save editable agent error"));
    }

    @PostMapping("/agents/{agentId}/publish")
    @OpenClawApiPermission(
            permissionCode = "openclaw:agents:publish",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Agents_Publish",
            keyGroup = OpenClawKeyGroup.WRITE
    )
    @LoginStatusChecker(required = false)
    public Response publishAgent(@PathVariable @NotBlank(message = "agentId cannot be empty") String agentId,
                                 @Valid @RequestBody OpenClawPublishAgentRequest request,
                                 HttpServletRequest httpRequest) {
        // The workspace and standalone-URL flags are copied from the body, and the agent id comes
        // from the path and is trimmed. userConfirmed is always false for publishing.
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() ->
                Response.ok(openClawAgentIntegrationService.publishAgent(
                        OpenClawPublishAgentRequestDTO.builder()
                                .agentId(requireNotBlank(agentId, "agentId cannot be empty"))
                                .publishToWorkspace(request.isPublishToWorkspace())
                                .publishToStandaloneUrl(request.isPublishToStandaloneUrl())
                                .requestContext(buildRequestContext(
                                        request.getChannelType(),
                                        request.getTraceId(),
                                        false,
                                        httpRequest
                                ))
                                .build()
                )),
                "openclaw publish agent error"));
    }

    @GetMapping("/skills")
    @OpenClawApiPermission(
            permissionCode = "openclaw:skills:list",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Skills_List"
    )
    @LoginStatusChecker(required = false)
    public Response skills(HttpServletRequest httpRequest) {
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
            // The auth check only; without auth info, a SecurityException is thrown before skills
            // are listed.
            getAuthInfo(httpRequest);
            return Response.ok(openClawAgentIntegrationService.listSkills());
        }, "openclaw list skills error"));
    }

    @GetMapping("/llm/configs")
    @OpenClawApiPermission(
            permissionCode = "openclaw:llm:configs:list",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Llm_Configs_List"
    )
    @LoginStatusChecker(required = false)
    public Response llmConfigs(HttpServletRequest httpRequest) {
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
            // The auth check only, discarded as in the other listing endpoints.
            getAuthInfo(httpRequest);
            return Response.ok(openClawAgentIntegrationService.listLLMConfigs());
        }, "openclaw list llm configs error"));
    }

    @GetMapping("/sessions")
    @OpenClawApiPermission(
            permissionCode = "openclaw:sessions:list",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Sessions_List"
    )
    @LoginStatusChecker(required = false)
    public Response sessions(@RequestParam @NotBlank(message = "channelType cannot be empty") String channelType,
                             @RequestParam(required = false) String publishedAgentId,
                             HttpServletRequest httpRequest) {
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
            // The trimmed channel type goes both into the context and into listSessions as a
            // separate argument, so both see the same value.
            String normalizedChannelType =
                    requireNotBlank(channelType, "channelType cannot be empty");
            // No trace id is taken for this endpoint, so the context always carries a null
            // traceId.
            OpenClawRequestContextDTO requestContext = buildRequestContext(
                    normalizedChannelType,
                    null,
                    false,
                    httpRequest
            );
            // publishedAgentId is optional and is passed exactly as received, possibly null and
            // untrimmed.
            return Response.ok(openClawAgentIntegrationService.listSessions(
                    normalizedChannelType,
                    publishedAgentId,
                    requestContext
            ));
        }, "openclaw list sessions error"));
    }

    @PostMapping("/history")
    @OpenClawApiPermission(
            permissionCode = "openclaw:history",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_History"
    )
    @LoginStatusChecker(required = false)
    public Response history(@Valid @RequestBody OpenClawSessionHistoryRequest request,
                            HttpServletRequest httpRequest) {
        // The published agent id and session key are trimmed, and traceId is null, as in sessions.
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() ->
                Response.ok(openClawAgentIntegrationService.getSessionHistory(
                        OpenClawSessionHistoryRequestDTO.builder()
                                .publishedAgentId(request.getPublishedAgentId().trim())
                                .externalSessionKey(request.getExternalSessionKey().trim())
                                .requestContext(buildRequestContext(
                                        request.getChannelType(),
                                        null,
                                        false,
                                        httpRequest
                                ))
                                .build()
                )),
                "openclaw history error"));
    }

    @PostMapping("/artifact/content")
    @OpenClawApiPermission(
            permissionCode = "openclaw:artifact:content",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Artifact_Content"
    )
    @LoginStatusChecker(required = false)
    public Response artifactContent(
            @Valid @RequestBody OpenClawArtifactRequest request,
            HttpServletRequest httpRequest) {
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
            // Guards against a missing body before any field is read.
            if (request == null) {
                throw new IllegalArgumentException("request body cannot be empty");
            }
            // sessionId and path are passed as received, without trimming, together with the
            // caller's user authority taken from the auth info.
            OpenClawAuthInfoDTO authInfo = getAuthInfo(httpRequest);
            return Response.ok(artifactService.getArtifactContent(
                    request.getSessionId(), request.getPath(), authInfo.getUserAuthority()));
        }, "openclaw get artifact content error"));
    }

    @GetMapping("/artifact/download")
    @OpenClawApiPermission(
            permissionCode = "openclaw:artifact:download",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Artifact_Download"
    )
    @LoginStatusChecker(required = false)
    public void artifactDownload(
            @RequestParam("sessionId") @NotBlank(message = "sessionId cannot be empty") String sessionId,
            @RequestParam("path") @NotBlank(message = "path cannot be empty") String path,
            @RequestParam(value = "format", required = false) String format,
            @RequestParam(value = "page", required = false) Integer page,
            HttpServletRequest httpRequest,
            HttpServletResponse response) {
        // This endpoint is not wrapped in handleOpenClawRequest or aiExceptionHandler. A
        // SecurityException from getAuthInfo, or any exception from streaming, therefore
        // propagates to the framework. The try exists only so the finally clears the context.
        try {
            OpenClawAuthInfoDTO authInfo = getAuthInfo(httpRequest);
            // The transfer service writes the body straight to the servlet response. format and
            // page are optional, so each may arrive as null.
            artifactTransferService.streamToResponse(sessionId, path, format, page, authInfo.getUserAuthority(), response);
        } finally {
            OpenClawSecurityContext.clear();
        }
    }

    /**
     * Shared path for endpoints that accept no language tag: it forwards null as the requested
     * tag.
     */
    private OpenClawRequestContextDTO buildRequestContext(String channelType,
                                                          String traceId,
                                                          boolean userConfirmed,
                                                          HttpServletRequest httpRequest) {
        return buildRequestContext(channelType, traceId, userConfirmed, httpRequest, null);
    }

    private OpenClawRequestContextDTO buildRequestContext(String channelType,
                                                          String traceId,
                                                          boolean userConfirmed,
                                                          HttpServletRequest httpRequest,
                                                          String requestedLanguageTag) {
        // Auth info is read first, so a missing entry fails with SecurityException before locale
        // resolution runs.
        OpenClawAuthInfoDTO authInfo = getAuthInfo(httpRequest);
        java.util.Locale locale = languageService.resolveLocale(
                authInfo.getUserAuthority(),
                httpRequest,
                requestedLanguageTag
        );
        // channelType is trimmed only when it is non-null. traceId becomes null when empty and is
        // trimmed otherwise: " t-1 " becomes "t-1", "" becomes null, and "  " becomes "" because
        // only emptiness is checked before trimming.
        return OpenClawRequestContextDTO.builder()
                .externalUserId(authInfo.getExternalUserId())
                .channelType(channelType == null ? null : channelType.trim())
                .traceId(StringUtils.isEmpty(traceId) ? null : traceId.trim())
                .userConfirmed(userConfirmed)
                .userAuthority(authInfo.getUserAuthority())
                .locale(locale)
                .build();
    }

    /**
     * Auth info is read only from OpenClawSecurityContext. An absent entry raises
     * SecurityException, which most endpoints hit inside aiExceptionHandler and which sseChat and
     * artifactDownload let propagate.
     */
    private OpenClawAuthInfoDTO getAuthInfo(HttpServletRequest httpRequest) {
        OpenClawAuthInfoDTO authInfo = OpenClawSecurityContext.get();
        if (authInfo == null) {
            throw new SecurityException("OpenClaw auth info missing");
        }
        return authInfo;
    }

    /**
     * Runs the action and clears the security context in finally, whether the action returns or
     * throws. Exceptions are not caught here; they pass through after the clear.
     */
    private Response handleOpenClawRequest(Supplier<Response> action) {
        try {
            return action.get();
        } finally {
            OpenClawSecurityContext.clear();
        }
    }

    /**
     * Rejects a value that is empty or trims to empty, and returns the trimmed value otherwise.
     * For example, "  x " returns "x", while "   " throws IllegalArgumentException carrying the
     * given message.
     */
    private String requireNotBlank(String value, String message) {
        if (StringUtils.isEmpty(value) || StringUtils.isEmpty(value.trim())) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * Marks the response as an event stream, and no-cache keeps intermediaries from caching it.
     * X-Accel-Buffering set to no tells nginx-style reverse proxies not to buffer the body, so
     * each event reaches the client as it is written.
     */
    private void setSseHeaders(HttpServletResponse response) {
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("X-Accel-Buffering", "no");
    }
}
