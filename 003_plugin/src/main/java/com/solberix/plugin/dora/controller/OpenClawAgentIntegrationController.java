/*
 * Serves the external OpenClaw API under /external/api/openclaw: streaming chat over SSE,
 * interrupting a query, reading, creating, saving and publishing agents, listing skills, LLM
 * configs and sessions, reading session history, and reading or downloading artifacts. Each
 * handler takes the caller's identity from OpenClawSecurityContext through getAuthInfo, which
 * throws SecurityException when none is present. Most handlers then pack that identity, the
 * channel, trace id, confirmation flag and a resolved locale into an OpenClawRequestContextDTO and
 * hand it to OpenClawAgentIntegrationService; the artifact endpoints pass only the user authority
 * to the artifact services. Every handler clears OpenClawSecurityContext in a finally block,
 * either its own or the one in handleOpenClawRequest. Handlers that return Response also run
 * inside aiExceptionHandler.handleException with a per-endpoint error message.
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
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.Locale;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

/**
 * Every endpoint is guarded by DoraPermission with the OPENCLAW auth source, the same source that
 * OpenClawDoraRequestPrincipalResolverProvider reports from getAuthSource. Each method also
 * carries its own OpenClawApiPermission code.
 */
@RestController
@RequestMapping("/external/api/openclaw")
@DoraPermission(authSource = DoraAuthSource.OPENCLAW)
public class OpenClawAgentIntegrationController {
    /**
     * 20 * 60 * 1000 = 1,200,000 ms, so an SSE stream times out after 20 minutes. The long literal
     * keeps the multiplication in long arithmetic.
     */
    private static final long SSE_TIMEOUT_MS = 20 * 60 * 1000L;

    /**
     * The services are looked up from ConversationContext once, when the controller is
     * instantiated, and are then shared by all requests this instance handles.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final OpenClawAgentIntegrationService openClawAgentIntegrationService = ConversationContext.getBean(OpenClawAgentIntegrationService.class);
    private final UserLanguageConfigService languageService = ConversationContext.getBean(UserLanguageConfigService.class);
    private final AgentArtifactService artifactService = ConversationContext.getBean(AgentArtifactService.class);
    private final AgentArtifactTransferService artifactTransferService = ConversationContext.getBean(AgentArtifactTransferService.class);

    /**
     * The emitter is returned to the framework at once, while chatSse writes the events into it.
     * The agent id, session key and message are trimmed, but queryId is passed exactly as sent.
     * userConfirmed is always false for chat.
     */
    @PostMapping("/sse/chat")
    @OpenClawApiPermission(permissionCode = "openclaw:chat:sse", description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Chat_Sse")
    @LoginStatusChecker(required = false)
    public SseEmitter sseChat(@Valid @RequestBody OpenClawAgentChatRequest request,
                              HttpServletRequest httpRequest,
                              HttpServletResponse response) {
        // The context is built outside the try block, so the caller's identity and locale are
        // captured before the emitter is created.
        OpenClawRequestContextDTO requestContext = buildRequestContext(
                request.getChannelType(),
                request.getTraceId(),
                false,
                httpRequest
        );
        // The finally clause runs as soon as chatSse returns and the emitter is handed back, not
        // when the stream ends. After that point the caller's identity is available only through
        // requestContext.
        try {
            SseEmitter sseEmitter = new SseEmitter(SSE_TIMEOUT_MS);
            // The headers are set before chatSse starts, so they are already in place when the
            // first event is written.
            setSseHeaders(response);
            openClawAgentIntegrationService.chatSse(OpenClawChatRequestDTO.builder()
                    .publishedAgentId(request.getPublishedAgentId().trim())
                    .externalSessionKey(request.getExternalSessionKey().trim())
                    .queryId(request.getQueryId())
                    .userMessage(request.getUserMessage().trim())
                    .requestContext(requestContext)
                    .build(), sseEmitter);
            return sseEmitter;
        } finally {
            OpenClawSecurityContext.clear();
        }
    }

    /**
     * An interrupt needs all three identifiers: the published agent, the external session and the
     * query. Each is trimmed before it is passed on.
     */
    @PostMapping("/interrupt")
    @OpenClawApiPermission(
            permissionCode = "openclaw:chat:interrupt",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Interrupt"
    )
    @LoginStatusChecker(required = false)
    public Response interrupt(@Valid @RequestBody OpenClawAgentInterruptRequest request, HttpServletRequest httpRequest) {
        // handleOpenClawRequest is the outer wrapper, so the security context is cleared even when
        // handleException itself throws.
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

    /**
     * Agents, skills and LLM configs are listed without a request context. The getAuthInfo call
     * inside these handlers serves only to reject callers that have no auth info.
     */
    @GetMapping("/agents")
    @OpenClawApiPermission(permissionCode = "openclaw:agents:list", description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Agents_List")
    @LoginStatusChecker(required = false)
    public Response agents(HttpServletRequest httpRequest) {
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
            // The return value is discarded. The call only throws SecurityException when no auth
            // info is bound.
            getAuthInfo(httpRequest);
            return Response.ok(openClawAgentIntegrationService.listAgents());
        }, "openclaw list agents error"));
    }

    /**
     * The path variable is checked twice, by NotBlank and again by requireNotBlank, and the second
     * check also passes the trimmed id on.
     */
    @GetMapping("/agents/{publishedAgentId}")
    @OpenClawApiPermission(
            permissionCode = "openclaw:agents:detail",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Agents_Detail"
    )
    @LoginStatusChecker(required = false)
    public Response agent(
            @PathVariable @NotBlank(message = "publishedAgentId cannot be empty") String publishedAgentId,
            HttpServletRequest httpRequest
    ) {
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
            getAuthInfo(httpRequest);
            return Response.ok(openClawAgentIntegrationService.getPublishedAgent(
                    requireNotBlank(publishedAgentId, "publishedAgentId cannot be empty")
            ));
        }, "openclaw get agent error"));
    }

    @GetMapping("/agents/{agentId}/editable")
    @OpenClawApiPermission(
            permissionCode = "openclaw:agents:editable",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Agents_Editable"
    )
    @LoginStatusChecker(required = false)
    public Response editableAgent(
            @PathVariable @NotBlank(message = "agentId cannot be empty") String agentId,
            @RequestParam @NotBlank(message = "channelType cannot be empty") String channelType,
            @RequestParam(required = false) String traceId,
            HttpServletRequest httpRequest
    ) {
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
            // The context is built and then discarded. Building it enforces the auth check and a
            // non-blank channelType, but getEditableAgent receives only the agent id.
            buildRequestContext(
                    requireNotBlank(channelType, "channelType cannot be empty"),
                    traceId,
                    false,
                    httpRequest
            );
            return Response.ok(openClawAgentIntegrationService.getEditableAgent(
                    requireNotBlank(agentId, "agentId cannot be empty")
            ));
        }, "openclaw get editable agent error"));
    }

    /**
     * Create, save and publish are the three endpoints that put their permission in the WRITE key
     * group.
     */
    @PostMapping("/agents/create")
    @OpenClawApiPermission(
            permissionCode = "openclaw:agents:create",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Agents_Create",
            keyGroup = OpenClawKeyGroup.WRITE
    )
    @LoginStatusChecker(required = false)
    public Response createAgent(
            @Valid @RequestBody OpenClawCreateAgentPayloadRequest request,
            HttpServletRequest httpRequest
    ) {
        // Create and save are the only endpoints that forward the client's userConfirmed flag;
        // every other context in this controller is built with false.
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(
                () -> Response.ok(openClawAgentIntegrationService.createAgentDraft(
                        request.toUpsertRequestDTO(),
                        buildRequestContext(
                                request.getChannelType(),
                                request.getTraceId(),
                                request.isUserConfirmed(),
                                httpRequest
                        )
                )),
                "openclaw create agent draft error"
        ));
    }

    @PostMapping("/agents/save")
    @OpenClawApiPermission(
            permissionCode = "openclaw:agents:save",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Agents_Save",
            keyGroup = OpenClawKeyGroup.WRITE
    )
    @LoginStatusChecker(required = false)
    public Response saveAgent(
            @Valid @RequestBody OpenClawAgentEditableConfigRequest request,
            HttpServletRequest httpRequest
    ) {
        // Same flow as createAgent, but the upsert DTO goes to saveEditableAgent.
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(
                () -> Response.ok(openClawAgentIntegrationService.saveEditableAgent(
                        request.toUpsertRequestDTO(),
                        buildRequestContext(
                                request.getChannelType(),
                                request.getTraceId(),
                                request.isUserConfirmed(),
                                httpRequest
                        )
                )),
                "openclaw save editable agent error"
        ));
    }

    @PostMapping("/agents/{agentId}/publish")
    @OpenClawApiPermission(
            permissionCode = "openclaw:agents:publish",
            description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Agents_Publish",
            keyGroup = OpenClawKeyGroup.WRITE
    )
    @LoginStatusChecker(required = false)
    public Response publishAgent(
            @PathVariable @NotBlank(message = "agentId cannot be empty") String agentId,
            @Valid @RequestBody OpenClawPublishAgentRequest request,
            HttpServletRequest httpRequest
    ) {
        // The agent id comes from the path, trimmed. The two publish targets come from the body as
        // independent booleans, so a client can request either one, both or neither.
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(
                () -> Response.ok(openClawAgentIntegrationService.publishAgent(OpenClawPublishAgentRequestDTO.builder()
                        .agentId(requireNotBlank(agentId, "agentId cannot be empty"))
                        .publishToWorkspace(request.isPublishToWorkspace())
                        .publishToStandaloneUrl(request.isPublishToStandaloneUrl())
                        .requestContext(buildRequestContext(
                                request.getChannelType(),
                                request.getTraceId(),
                                false,
                                httpRequest
                        ))
                        .build())),
                "openclaw publish agent error"
        ));
    }

    @GetMapping("/skills")
    @OpenClawApiPermission(permissionCode = "openclaw:skills:list", description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Skills_List")
    @LoginStatusChecker(required = false)
    public Response skills(HttpServletRequest httpRequest) {
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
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
            // channelType is trimmed once and that value is used both as the service argument and
            // in the context. publishedAgentId is optional and is passed through without trimming.
            // No trace id is recorded.
            String normalizedChannelType = requireNotBlank(channelType, "channelType cannot be empty");
            OpenClawRequestContextDTO requestContext = buildRequestContext(normalizedChannelType, null, false, httpRequest);
            return Response.ok(openClawAgentIntegrationService.listSessions(normalizedChannelType, publishedAgentId, requestContext));
        }, "openclaw list sessions error"));
    }

    @PostMapping("/history")
    @OpenClawApiPermission(permissionCode = "openclaw:history", description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_History")
    @LoginStatusChecker(required = false)
    public Response history(@Valid @RequestBody OpenClawSessionHistoryRequest request,
                            HttpServletRequest httpRequest) {
        // History lookups carry no trace id. The agent id and session key are trimmed before the
        // lookup.
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> Response.ok(
                openClawAgentIntegrationService.getSessionHistory(OpenClawSessionHistoryRequestDTO.builder()
                        .publishedAgentId(request.getPublishedAgentId().trim())
                        .externalSessionKey(request.getExternalSessionKey().trim())
                        .requestContext(buildRequestContext(
                                request.getChannelType(),
                                null,
                                false,
                                httpRequest
                        ))
                        .build())
        ), "openclaw history error"));
    }

    @PostMapping("/artifact/content")
    @OpenClawApiPermission(permissionCode = "openclaw:artifact:content", description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Artifact_Content")
    @LoginStatusChecker(required = false)
    public Response artifactContent(@Valid @RequestBody OpenClawArtifactRequest request,
                                    HttpServletRequest httpRequest) {
        return handleOpenClawRequest(() -> aiExceptionHandler.handleException(() -> {
            // The null check produces a clear IllegalArgumentException message instead of a
            // failure on the first getter call.
            if (request == null) {
                throw new IllegalArgumentException("request body cannot be empty");
            }
            OpenClawAuthInfoDTO authInfo = getAuthInfo(httpRequest);
            // Artifact access is scoped by the caller's user authority alone. No request context
            // or locale is built for it.
            return Response.ok(artifactService.getArtifactContent(
                    request.getSessionId(),
                    request.getPath(),
                    authInfo.getUserAuthority()
            ));
        }, "openclaw get artifact content error"));
    }

    /**
     * The artifact is written straight into the servlet response and nothing is returned. format
     * and page are optional and are passed on as null when absent.
     */
    @GetMapping("/artifact/download")
    @OpenClawApiPermission(permissionCode = "openclaw:artifact:download", description = "Fine-Plugin-ChatBI_Dora_OpenClaw_Key_Permission_Artifact_Download")
    @LoginStatusChecker(required = false)
    public void artifactDownload(@RequestParam("sessionId") @NotBlank(message = "sessionId cannot be empty") String sessionId,
                                 @RequestParam("path") @NotBlank(message = "path cannot be empty") String path,
                                 @RequestParam(value = "format", required = false) String format,
                                 @RequestParam(value = "page", required = false) Integer page,
                                 HttpServletRequest httpRequest,
                                 HttpServletResponse response) {
        // Unlike the Response endpoints, exceptions here are not routed through
        // aiExceptionHandler; they propagate once the finally block has cleared the security
        // context.
        try {
            OpenClawAuthInfoDTO authInfo = getAuthInfo(httpRequest);
            artifactTransferService.streamToResponse(sessionId, path, format, page, authInfo.getUserAuthority(), response);
        } finally {
            OpenClawSecurityContext.clear();
        }
    }

    /**
     * Builds the per-request context from the bound auth info and the language service's locale,
     * which is derived from the user authority and the HTTP request. A null channelType stays
     * null; otherwise it is trimmed. An empty traceId becomes null and any other value is trimmed.
     */
    private OpenClawRequestContextDTO buildRequestContext(String channelType,
                                                          String traceId,
                                                          boolean userConfirmed,
                                                          HttpServletRequest httpRequest) {
        OpenClawAuthInfoDTO authInfo = getAuthInfo(httpRequest);
        java.util.Locale locale = languageService.resolveLocale(authInfo.getUserAuthority(), httpRequest);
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
     * The auth info is read from OpenClawSecurityContext, not from the request. A missing entry
     * turns into SecurityException, so every handler that reaches this method fails before any
     * service call is made.
     */
    private OpenClawAuthInfoDTO getAuthInfo(HttpServletRequest httpRequest) {
        OpenClawAuthInfoDTO authInfo = OpenClawSecurityContext.get();
        if (authInfo == null) {
            throw new SecurityException("OpenClaw auth info missing");
        }
        return authInfo;
    }

    /**
     * Runs the action and clears OpenClawSecurityContext afterwards whether the action returns or
     * throws, so one request's identity does not outlive the handler.
     */
    private Response handleOpenClawRequest(Supplier<Response> action) {
        try {
            return action.get();
        } finally {
            OpenClawSecurityContext.clear();
        }
    }

    /**
     * Rejects empty and whitespace-only values and returns the trimmed value. For example, " a1 "
     * yields "a1", while "   " trims to "" and throws IllegalArgumentException with the given
     * message.
     */
    private String requireNotBlank(String value, String message) {
        if (StringUtils.isEmpty(value) || StringUtils.isEmpty(value.trim())) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * These are event-stream headers: no-cache stops cached replies, keep-alive holds the
     * connection open, and X-Accel-Buffering: no asks an nginx-style proxy to pass events through
     * without buffering.
     */
    private void setSseHeaders(HttpServletResponse response) {
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("X-Accel-Buffering", "no");
    }
}
