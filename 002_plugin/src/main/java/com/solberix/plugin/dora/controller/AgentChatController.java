/*
 * Serves the HTTP endpoints under /ai/agent: file uploads, streamed agent chats, session history
 * and housekeeping, artifact preview, save, download and skill install, and follow-up question
 * suggestions. Each handler builds the caller's UserAuthority from the servlet request, usually
 * resolves a Locale from it, checks the inputs, and then delegates to a service bean. Most JSON
 * endpoints run their body as a lambda inside aiExceptionHandler.handleException with a fallback
 * message, while chat, close and download work outside it. The two chat endpoints create an
 * SseEmitter, set the stream headers, pass the emitter to AgentChatService and return that same
 * object, so events reach the client through it. The session list joins sessions with their
 * scheduled push tasks through a mapping repository, and if that lookup fails the sessions are
 * still returned.
 */
package com.solberix.plugin.dora.controller;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.entity.ScheduledPushConversationMappingEntity;
import com.solberix.plugin.dora.agent.repository.ScheduledPushConversationMappingRepo;
import com.solberix.plugin.dora.agent.repository.ScheduledPushTaskRepo;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactPreviewException;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactService;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactTransferService;
import com.solberix.plugin.dora.agent.service.chat.AgentChatService;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactContentDTO;
import com.solberix.plugin.dora.agent.service.dto.ScheduledTaskBriefDTO;
import com.solberix.plugin.dora.agent.service.dto.SessionItemDTO;
import com.solberix.plugin.dora.agent.service.dto.SessionListRequest;
import com.solberix.plugin.dora.agent.service.dto.UploadResultDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.AgentChatDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.AgentTestChatDTO;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.recommend.RecommendQuestionsService;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.plugin.dora.agent.service.upload.UploadProxyService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.controller.request.AgentAbortRequest;
import com.solberix.plugin.dora.controller.request.AgentArtifactRequest;
import com.solberix.plugin.dora.controller.request.AgentArtifactSaveRequest;
import com.solberix.plugin.dora.controller.request.AgentChatRequest;
import com.solberix.plugin.dora.controller.request.AgentHistoryRequest;
import com.solberix.plugin.dora.controller.request.AgentTestChatRequest;
import com.solberix.plugin.dora.controller.request.AgentUploadRequest;
import com.solberix.plugin.dora.controller.request.QueryResourceReferenceRequest;
import com.solberix.plugin.dora.controller.request.RecommendQuestionsRequest;
import com.solberix.plugin.dora.controller.request.SessionDeleteRequest;
import com.solberix.plugin.dora.controller.request.SessionRenameRequest;
import com.solberix.plugin.dora.controller.request.UploadDeleteRequest;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 对话 Controller（/ai/agent）
 * 提供智能体对话相关的 HTTP 接口，包括对话发送、停止、历史记录查询、文件上传/删除等。
 */
@RestController
@RequestMapping("/ai/agent")
@DoraPermission
public class AgentChatController {

    /**
     * Every collaborator is fetched from ConversationContext once, when the controller instance is
     * built, and reused for all requests; only the two scheduled-push repositories are looked up
     * later, inside loadScheduledTaskMap on each call.
     */
    private final UserLanguageConfigService languageService =
            ConversationContext.getBean(UserLanguageConfigService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final AgentChatService chatService = ConversationContext.getBean(AgentChatService.class);
    private final DoraSessionService doraSessionService = ConversationContext.getBean(DoraSessionService.class);
    private final UploadProxyService uploadProxyService = ConversationContext.getBean(UploadProxyService.class);
    private final AgentArtifactService artifactService = ConversationContext.getBean(AgentArtifactService.class);
    private final AgentArtifactTransferService artifactTransferService =
            ConversationContext.getBean(AgentArtifactTransferService.class);
    private final RecommendQuestionsService recommendQuestionsService =
            ConversationContext.getBean(RecommendQuestionsService.class);

    // ========== 文件上传接口 ==========

    /**
     * 上传文件到指定会话
     *
     * @param request 上传请求
     * @param httpReq HTTP 请求（用于获取用户信息）
     * @return 上传结果
     */
    @PostMapping("/upload")
    public Response uploadFiles(
            @RequestBody AgentUploadRequest request,
            HttpServletRequest httpReq) {
        // Validation failures in this lambda return Response.error directly instead of throwing,
        // so the handler's fallback message only applies to exceptions that escape.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // The locale is resolved from the user's settings and the request, and it is passed on
            // to the upload proxy.
            Locale locale = languageService.resolveLocale(userAuthority, httpReq);
            // The body is checked first because every later step reads sessionId and attachmentIds
            // from it.
            if (request == null) {
                return Response.error("", "request body cannot be empty");
            }
            String sessionId = request.getSessionId();
            // Because of trim(), a value of only spaces such as "   " counts as empty, just like
            // null.
            if (sessionId == null || sessionId.trim().isEmpty()) {
                FineLoggerFactory.getLogger().error("[AgentUpload] Upload failed, sessionId is empty");
                return Response.error("", "sessionId cannot be empty");
            }
            // A null list and an empty list are both rejected, so at least one attachment id must
            // be given.
            if (request.getAttachmentIds() == null || request.getAttachmentIds().isEmpty()) {
                FineLoggerFactory.getLogger()
                        .error("[AgentUpload] Upload failed, no attachmentIds provided, sessionId={}",
                                sessionId);
                return Response.error("", "attachmentIds cannot be empty");
            }
            FineLoggerFactory.getLogger().info("[AgentUpload] Upload files, sessionId={}, attachmentCount={}, userId={}",
                    sessionId, request.getAttachmentIds().size(), userAuthority.getUserId());
            // Upload service failures are caught here, logged with the session id and turned into
            // an error response that carries the exception message, so they do not reach the outer
            // handler.
            try {
                UploadResultDTO result = uploadProxyService.uploadFiles(sessionId,
                        request.getAttachmentIds(), locale);
                return Response.ok(result);
            } catch (Exception e) {
                FineLoggerFactory.getLogger()
                        .error("[AgentUpload] Upload failed, sessionId={}", sessionId, e);
                return Response.error("", e.getMessage());
            }
        }, "upload agent files failed");
    }

    /**
     * 列出指定会话中的文件
     *
     * @param sessionId 会话ID
     * @param httpReq   HTTP 请求
     * @return 文件列表
     */
    @GetMapping("/upload/list")
    public Response listFiles(
            @RequestParam("sessionId") String sessionId,
            HttpServletRequest httpReq) {
        // Follows the same pattern as uploadFiles: identity and locale come first, then
        // validation, then one service call whose exceptions become an error response.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            Locale locale = languageService.resolveLocale(userAuthority, httpReq);
            // The parameter is required by the mapping, but an empty or blank value can still
            // arrive and is rejected here.
            if (sessionId == null || sessionId.trim().isEmpty()) {
                FineLoggerFactory.getLogger().error("[AgentUpload] List files failed, sessionId is empty");
                return Response.error("", "sessionId cannot be empty");
            }
            FineLoggerFactory.getLogger().info("[AgentUpload] List files, sessionId={}, userId={}",
                    sessionId, userAuthority.getUserId());
            try {
                return Response.ok(uploadProxyService.listFiles(sessionId, locale));
            } catch (Exception e) {
                FineLoggerFactory.getLogger()
                        .error("[AgentUpload] List files failed, sessionId={}", sessionId, e);
                return Response.error("", e.getMessage());
            }
        }, "list agent files failed");
    }

    /**
     * 从会话中删除指定文件
     *
     * @param request 删除请求
     * @param httpReq HTTP 请求
     * @return 删除结果
     */
    @PostMapping("/upload/delete")
    public Response deleteFile(
            @RequestBody UploadDeleteRequest request,
            HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            Locale locale = languageService.resolveLocale(userAuthority, httpReq);
            // A missing body is rejected before any field access.
            if (request == null) {
                return Response.error("", "request body cannot be empty");
            }
            String sessionId = request.getSessionId();
            String attachmentId = request.getAttachmentId();
            String filename = request.getFilename();
            if (sessionId == null || sessionId.trim().isEmpty()) {
                FineLoggerFactory.getLogger().error("[AgentUpload] Delete file failed, sessionId is empty");
                return Response.error("", "sessionId cannot be empty");
            }
            // Deletion needs the session plus at least one of the two identifiers. For example,
            // filename "a.csv" with a blank attachmentId passes, but both blank fails.
            if ((filename == null || filename.trim().isEmpty())
                    && (attachmentId == null || attachmentId.trim().isEmpty())) {
                FineLoggerFactory.getLogger()
                        .error("[AgentUpload] Delete file failed, filename and attachmentId are empty, sessionId={}",
                                sessionId);
                return Response.error("", "filename or attachmentId cannot be empty");
            }
            FineLoggerFactory.getLogger()
                    .info("[AgentUpload] Delete file, sessionId={}, attachmentId={}, filename={}, userId={}",
                            sessionId, attachmentId, filename, userAuthority.getUserId());
            try {
                // Both identifiers are passed even when one is blank, and the proxy chooses how to
                // locate the file.
                uploadProxyService.deleteFileByFilenameOrAttachmentId(sessionId, filename, attachmentId, locale);
                return Response.success();
            } catch (Exception e) {
                FineLoggerFactory.getLogger()
                        .error("[AgentUpload] Delete file failed, sessionId={}, attachmentId={}, filename={}",
                                sessionId, attachmentId, filename, e);
                return Response.error("", e.getMessage());
            }
        }, "delete agent file failed");
    }

    // ========== 对话接口 ==========

    /**
     * 发送对话消息到指定智能体，通过 SSE 返回智能体的响应内容
     *
     * @param request 对话请求
     * @param httpReq HTTP 请求（用于获取用户信息）
     * @param response HTTP 响应（用于设置 SSE 相关头信息）
     * @return SSE 流式响应
     */
    @PostMapping("/chat")
    public SseEmitter chat(@RequestBody AgentChatRequest request, HttpServletRequest httpReq,
                           HttpServletResponse response) {
        //禁用代理缓冲
        response.setHeader("X-Accel-Buffering", "no");
        // These headers are written before the emitter exists, and setSseHeaders writes them again
        // together with the content type and encoding.
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
        // 获取用户信息
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        // The resolved locale is logged as a language tag and carried in the DTO to the chat
        // service.
        Locale userLocale = languageService.resolveLocale(userAuthority, httpReq);

        FineLoggerFactory.getLogger().info(
                "[AgentChat] Chat started, agentId={}, conversationId={}, locale={}",
                request.getAgentId(), request.getSessionId(), userLocale.toLanguageTag()
        );

        // 创建 SSE Emitter，设置超时时间（30分钟）
        SseEmitter sseEmitter = new SseEmitter(1800000L);

        // 确保响应 Content-Type 为 text/event-stream
        setSseHeaders(response);

        // lastEventId comes from resolveLastEventId, which prefers a non-blank body value over the
        // Last-Event-ID header, so a client can resume a stream by either route.
        AgentChatDTO agentChatDTO = AgentChatDTO.builder()
                .agentId(request.getAgentId())
                .sessionId(request.getSessionId())
                .queryId(request.getQueryId())
                .runId(request.getRunId())
                .lastEventId(resolveLastEventId(request, httpReq))
                .query(request.getQuery())
                .parameters(request.getParameters())
                .files(request.getFiles())
                .userAuthority(userAuthority)
                .userLocale(userLocale)
                .build();
        // 执行对话
        chatService.chat(agentChatDTO, sseEmitter);
        // The emitter is returned only after chatService.chat has been called with it. The service
        // is the side that sends events on the emitter; this method adds nothing further to the
        // stream.
        return sseEmitter;
    }

    /**
     * 发送测试预览对话消息到指定智能体，通过 SSE 返回智能体的响应内容
     * @param request 测试对话请求
     * @param httpReq HTTP 请求（用于获取用户信息）
     * @param response HTTP 响应（用于设置 SSE 相关头信息）
     * @return SSE 流式响应
     */
    @PostMapping("/chat/preview")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public SseEmitter testChat(@RequestBody AgentTestChatRequest request, HttpServletRequest httpReq,
                               HttpServletResponse response) {
        // 获取用户信息
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        // Besides the class-level DoraPermission, this endpoint also carries AGENT_MANAGE_CREATE.
        // It only sets the stream headers through setSseHeaders.
        Locale userLocale = languageService.resolveLocale(userAuthority, httpReq);

        FineLoggerFactory.getLogger().info(
                "[AgentChat] Test chat started, queryId={}, locale={}",
                request.getQueryId(), userLocale.toLanguageTag()
        );

        // 创建 SSE Emitter，设置超时时间（30分钟）
        SseEmitter sseEmitter = new SseEmitter(1800000L);

        // 确保响应 Content-Type 为 text/event-stream
        setSseHeaders(response);

        // Unlike chat, the agent definition is built from the request's agentConfig through
        // toBean() rather than referenced by agentId, and no runId or lastEventId is passed.
        AgentTestChatDTO agentTestChatDTO = AgentTestChatDTO.builder()
                .agentBean(request.getAgentConfig().toBean())
                .sessionId(request.getSessionId())
                .queryId(request.getQueryId())
                .query(request.getQuery())
                .parameters(request.getParameters())
                .files(request.getFiles())
                .userAuthority(userAuthority)
                .userLocale(userLocale)
                .build();
        // 执行对话
        chatService.previewChat(agentTestChatDTO, sseEmitter);
        // The chat service gets the emitter through previewChat, and the same object is returned
        // to the framework.
        return sseEmitter;
    }

    /**
     * 关闭指定会话
     *
     * @param request 关闭请求
     * @param httpReq HTTP 请求
     */
    @PostMapping("/close")
    public void close(@RequestBody AgentHistoryRequest request, HttpServletRequest httpReq) {
        // This endpoint returns void and does not go through aiExceptionHandler, so a failure in
        // closeSession propagates to the framework.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        FineLoggerFactory.getLogger().info(
                "[AgentChat] Close session, conversationId={}",
                request.getSessionId()
        );
        // The caller's authority goes with the session id, so the service receives the caller's
        // identity for the close.
        doraSessionService.closeSession(request.getSessionId(), userAuthority);
    }

    /**
     * 停止指定对话查询
     *
     * @param request 停止请求
     * @param httpReq HTTP 请求
     * @return 操作结果
     */
    @PostMapping("/interrupt")
    public Response abort(@RequestBody AgentAbortRequest request, HttpServletRequest httpReq) {
        // Abort is wrapped in the exception handler and returns an empty success once the service
        // call completes.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            FineLoggerFactory.getLogger().info(
                    "[AgentChat] Abort request, sessionId={}, queryId={}",
                    request.getSessionId(), request.getQueryId()
            );
            // sessionId, queryId and runId are all forwarded, and the service decides which of
            // them identify the run to stop.
            chatService.abort(request.getSessionId(), request.getQueryId(), request.getRunId(), userAuthority);
            return Response.success();
        }, "abort agent chat failed");
    }

    /**
     * 获取指定会话的历史消息记录
     *
     * @param request 历史记录请求
     * @param httpReq HTTP 请求
     * @return 历史消息记录列表
     */
    @PostMapping("/history")
    public Response history(@RequestBody AgentHistoryRequest request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            FineLoggerFactory.getLogger().info(
                    "[AgentChat] Get history, agentId={}, conversationId={}, limit={}, beforeSeq={}",
                    request.getAgentId(), request.getSessionId(), request.getLimit(), request.getBeforeSeq()
            );
            // The unpaged overload is used only when both limit and beforeSeq are null. If either
            // is set, the paged overload gets both, the missing one as null. For example, limit=20
            // with no beforeSeq calls the paged form with (id, 20, null, user).
            if (request.getLimit() == null && request.getBeforeSeq() == null) {
                return Response.ok(doraSessionService.getSessionHistory(request.getSessionId(), userAuthority));
            }
            return Response.ok(doraSessionService.getSessionHistory(request.getSessionId(),
                    request.getLimit(), request.getBeforeSeq(), userAuthority));
        }, "get agent history failed");
    }

    /**
     * 获取指定会话的资源信息
     *
     * @param sessionId 会话ID
     * @param httpReq   HTTP 请求
     * @return 资源信息
     */
    @GetMapping("/session/resources")
    public Response sessionResources(@RequestParam("sessionId") String sessionId,
                                    HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            FineLoggerFactory.getLogger().info(
                    "[AgentChat] Get session resources, sessionId={}",
                    sessionId
            );
            // The service result is returned as the payload, and the session id is not checked
            // here before it is passed on.
            return Response.ok(doraSessionService.getSessionResources(sessionId, userAuthority));
        }, "get agent session resources failed");
    }

    /**
     * 根据 queryId 查询指定会话下该问题的资源报表引用
     */
    @PostMapping("/query/resources")
    @Deprecated
    public Response queryResourceReferences(@RequestBody QueryResourceReferenceRequest request,
                                            HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            FineLoggerFactory.getLogger().info(
                    "[AgentChat] Get query resource references, sessionId={}, queryId={}",
                    request.getSessionId(), request.getQueryId()
            );
            // The endpoint is marked @Deprecated but still delegates to getQueryResourceReferences
            // with the session, the query id and the caller.
            return Response.ok(doraSessionService.getQueryResourceReferences(
                    request.getSessionId(), request.getQueryId(), userAuthority));
        }, "get agent query resource references failed");
    }

    /**
     * 预览指定会话内的产物文件内容。
     *
     * @param request 文件预览请求
     * @param httpReq HTTP 请求
     * @return 产物内容响应
     */
    @PostMapping("/artifact/content")
    public Response getArtifactContent(@RequestBody AgentArtifactRequest request,
                                       HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // Only AgentArtifactPreviewException is caught locally; the IllegalArgumentException
            // for a missing body and any other failure go on to the outer handler.
            try {
                if (request == null) {
                    throw new IllegalArgumentException("request body cannot be empty");
                }
                AgentArtifactContentDTO dto = artifactService.getArtifactContent(
                        request.getSessionId(),
                        request.getPath(),
                        userAuthority);
                return Response.ok(dto);
            } catch (AgentArtifactPreviewException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentChat] Get artifact content preview failed, path={}",
                        request == null ? null : request.getPath(), e);
                // A preview failure becomes an error response that uses the exception's code as
                // both the error code and the message.
                return Response.error(e.getCode(), e.getCode());
            }
        }, "get artifact content failed");
    }

    /**
     * 保存指定会话内的产物文本文件内容。
     *
     * @param request 保存请求
     * @param httpReq HTTP 请求
     * @return 保存后的产物内容响应
     */
    @PostMapping("/artifact/content/save")
    public Response saveArtifactContent(@RequestBody AgentArtifactSaveRequest request,
                                       HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // A missing body throws instead of returning an error, leaving the response to the
            // outer handler.
            if (request == null) {
                throw new IllegalArgumentException("request body cannot be empty");
            }
            // The content and its contentType are passed as received, and the service returns the
            // saved artifact as the same DTO type that preview uses.
            AgentArtifactContentDTO dto = artifactService.saveArtifactContent(
                    request.getSessionId(),
                    request.getPath(),
                    request.getContent(),
                    request.getContentType(),
                    userAuthority);
            return Response.ok(dto);
        }, "save artifact content failed");
    }

    /**
     * 将文件产物流式写入 HTTP 响应。
     *
     * @param sessionId 会话ID
     * @param path      文件路径
     * @param format    导出格式
     * @param page      分页导出参数
     * @param httpReq   HTTP 请求
     * @param response  HTTP 响应
     */
    @GetMapping("/artifact/download")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public void downloadArtifact(@RequestParam("sessionId") String sessionId,
                                 @RequestParam("path") String path,
                                 @RequestParam(value = "format", required = false) String format,
                                 @RequestParam(value = "page", required = false) Integer page,
                                 HttpServletRequest httpReq,
                                 HttpServletResponse response) {
        // Nothing is returned here; the transfer service writes the file straight into the
        // HttpServletResponse. The login check is configured with TokenResource.COOKIE, and format
        // and page arrive as null when omitted.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        artifactTransferService.streamToResponse(sessionId, path, format, page, userAuthority, response);
    }

    /**
     * 将文件产物作为 skill 安装到指定用户下。
     *
     * @param request 请求体，包含 sessionId、path、creatorId、overwrite 字段
     * @param httpReq HTTP 请求
     * @return 安装结果
     */
    @PostMapping("/artifact/install")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public Response installSkill(@RequestBody JSONObject request, HttpServletRequest httpReq) {
        // The body is a raw JSONObject, so fields are read by name and there is no typed request
        // class.
        return aiExceptionHandler.handleException(() -> {
            if (request == null) {
                throw new IllegalArgumentException("request body cannot be empty");
            }
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            String creatorId = request.getString("creatorId");
            // A missing or blank creatorId falls back to the caller's own user id.
            if (creatorId == null || creatorId.trim().isEmpty()) {
                creatorId = userAuthority.getUserId();
            }
            // Boolean.TRUE.equals makes overwrite true only when it is explicitly true; an absent
            // or null field gives false.
            JSONObject result = artifactService.installSkill(
                    request.getString("sessionId"),
                    request.getString("path"),
                    creatorId,
                    Boolean.TRUE.equals(request.getBoolean("overwrite")),
                    userAuthority);
            return Response.ok(result);
        }, "install artifact skill failed");
    }

    /**
     * 获取指定智能体的会话列表
     *
     * @param request 会话列表查询请求
     * @param httpReq HTTP 请求
     * @return 会话列表
     */
    @PostMapping("/sessions")
    public Response sessions(@RequestBody SessionListRequest request, HttpServletRequest httpReq) {
        // Returns the caller's sessions for one agent, each enriched with its scheduled push
        // tasks.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            String agentId = request.getAgentId();
            String userId = userAuthority.getUserId();

            FineLoggerFactory.getLogger().info(
                    "[AgentChat] Get sessions, agentId={}, userId={}",
                    agentId, userId
            );

            // A blank or missing agentId gives an empty list rather than an error.
            if (agentId == null || agentId.trim().isEmpty()) {
                return Response.ok(new ArrayList<>());
            }
            List<AgentSession> sessionList =
                    doraSessionService.findByUserIdAndAgentId(userAuthority, agentId);
            // Task briefs for all listed sessions are loaded in one pass and keyed by session id
            // before the DTOs are built.
            Map<String, List<ScheduledTaskBriefDTO>> scheduledTaskMap =
                    loadScheduledTaskMap(sessionList);
            List<SessionItemDTO> sessionItemDTOS = sessionList.stream()
                    .map(session -> {
                        SessionItemDTO dto = new SessionItemDTO();
                        dto.setId(session.getSessionId());
                        dto.setName(session.getName());
                        // The timestamp is lastActiveAt when present and otherwise createdAt, so a
                        // session that was never active still shows its creation time.
                        dto.setTimestamp(session.getLastActiveAt() != null
                                ? session.getLastActiveAt() : session.getCreatedAt());
                        // A session without a mapped task gets an empty list, never null.
                        dto.setScheduledTasks(scheduledTaskMap.getOrDefault(
                                session.getSessionId(), Collections.emptyList()));
                        return dto;
                    })
                    .collect(Collectors.toList());
            return Response.ok(sessionItemDTOS);
        }, "get agent sessions failed");
    }

    /**
     * 删除指定会话记录
     *
     * @param request 删除请求
     * @param httpReq HTTP 请求
     * @return 操作结果
     */
    @PostMapping("/session/delete")
    public Response deleteSession(@RequestBody SessionDeleteRequest request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // Throwing here lets handleException shape the error response, unlike the upload
            // endpoints, which return errors directly.
            if (request.getSessionId() == null || request.getSessionId().trim().isEmpty()) {
                throw new IllegalArgumentException("sessionId cannot be empty");
            }
            FineLoggerFactory.getLogger().info(
                    "[AgentChat] Delete session, sessionId={}",
                    request.getSessionId()
            );
            doraSessionService.deleteSession(request.getSessionId(), userAuthority);
            return Response.success();
        }, "delete agent session failed");
    }

    /**
     * 重命名指定会话
     *
     * @param request 重命名请求
     * @param httpReq HTTP 请求
     * @return 操作结果
     */
    @PostMapping("/session/rename")
    public Response renameSession(@RequestBody SessionRenameRequest request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            if (request.getSessionId() == null || request.getSessionId().trim().isEmpty()) {
                throw new IllegalArgumentException("sessionId cannot be empty");
            }
            // Names made only of spaces are rejected.
            if (request.getName() == null || request.getName().trim().isEmpty()) {
                throw new IllegalArgumentException("name cannot be empty");
            }
            // The stored name is trimmed, so "  Q3 report " is saved as "Q3 report".
            doraSessionService.renameSession(request.getSessionId(), request.getName().trim(), userAuthority);
            return Response.success();
        }, "rename agent session failed");
    }

    /**
     * 获取推荐追问问题列表
     *
     * @param request 请求体（sessionId、query 必填）
     * @param httpReq HTTP 请求
     * @return 推荐问题列表
     */
    @PostMapping("/recommend/questions")
    public Response recommendQuestions(
            @RequestBody RecommendQuestionsRequest request,
            HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            // Unlike the other endpoints, the inputs are checked before the user is built.
            if (request == null || request.getSessionId() == null
                    || request.getSessionId().trim().isEmpty()) {
                return Response.error("", "sessionId cannot be empty");
            }
            if (request.getQuery() == null || request.getQuery().trim().isEmpty()) {
                return Response.error("", "query cannot be empty");
            }
            FineLoggerFactory.getLogger().info(
                    "[RecommendQuestions] Get suggestions, sessionId={}",
                    request.getSessionId());
            // A value of n that is not positive falls back to 3. For example, n=0 or n=-2 gives 3,
            // and n=5 stays 5.
            int n = request.getN() > 0 ? request.getN() : 3;
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            Locale userLocale = languageService.resolveLocale(userAuthority, httpReq);
            List<String> suggestions = recommendQuestionsService.getSuggestions(
                    request.getSessionId(), request.getQuery(), request.getAnswerSummary(),
                    n, userAuthority, userLocale);
            // The list is wrapped under the key "suggestions" rather than returned as a bare
            // array.
            Map<String, Object> result = new HashMap<>();
            result.put("suggestions", suggestions);
            return Response.ok(result);
        }, "get recommend questions failed");
    }

    /**
     * Sets the stream content type, UTF-8 encoding, no-cache and keep-alive, and asks proxies not
     * to buffer through X-Accel-Buffering, so events are not held back on the way to the client.
     */
    private void setSseHeaders(HttpServletResponse response) {
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("X-Accel-Buffering", "no");
    }

    private String resolveLastEventId(AgentChatRequest request, HttpServletRequest httpReq) {
        // The body value wins only when it is non-blank, and it is returned trimmed. A body value
        // of "  " falls through to the header.
        if (request != null && request.getLastEventId() != null
                && !request.getLastEventId().trim().isEmpty()) {
            return request.getLastEventId().trim();
        }
        // The header is trimmed, but a blank header comes back as an empty string rather than
        // null.
        String header = httpReq.getHeader("Last-Event-ID");
        return header == null ? null : header.trim();
    }

    private Map<String, List<ScheduledTaskBriefDTO>> loadScheduledTaskMap(
            List<AgentSession> sessions) {
        // An empty session list skips both repository lookups.
        if (sessions == null || sessions.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            // The repositories are fetched on each call inside the try, so a failure to obtain
            // them takes the same fallback path as a failed query.
            ScheduledPushConversationMappingRepo mappingRepo =
                    ConversationContext.getBean(ScheduledPushConversationMappingRepo.class);
            ScheduledPushTaskRepo taskRepo =
                    ConversationContext.getBean(ScheduledPushTaskRepo.class);
            // Blank or null session ids are dropped, so the repository only sees real ids.
            List<String> conversationIds = sessions.stream()
                    .map(AgentSession::getSessionId)
                    .filter(id -> id != null && !id.trim().isEmpty())
                    .collect(Collectors.toList());
            if (conversationIds.isEmpty()) {
                return Collections.emptyMap();
            }
            // LinkedHashMap keeps the order in which mappings are returned, so each session's task
            // list follows that order.
            Map<String, List<ScheduledTaskBriefDTO>> taskMap = new LinkedHashMap<>();
            // One query fetches the mappings for all sessions, followed by one findById per
            // mapping.
            for (ScheduledPushConversationMappingEntity mapping
                    : mappingRepo.findByConversationIds(conversationIds)) {
                // Mappings with no conversation id or no task id are skipped, as are mappings
                // whose task no longer resolves.
                if (mapping == null || mapping.getConversationId() == null
                        || mapping.getTaskId() == null) {
                    continue;
                }
                ScheduledPushTaskBean task = taskRepo.findById(mapping.getTaskId());
                if (task == null) {
                    continue;
                }
                // One session can map to several tasks, and computeIfAbsent collects them into a
                // single list.
                List<ScheduledTaskBriefDTO> briefDTOS = taskMap.computeIfAbsent(
                        mapping.getConversationId(), k -> new ArrayList<>());
                ScheduledTaskBriefDTO briefDTO = new ScheduledTaskBriefDTO();
                briefDTO.setTaskId(task.getId());
                briefDTO.setTaskName(task.getTaskName());
                // Enum type and status are stored by name, and a null enum yields a null field
                // instead of failing.
                briefDTO.setTaskType(task.getTaskType() == null
                        ? null : task.getTaskType().name());
                briefDTO.setStatus(task.getStatus() == null
                        ? null : task.getStatus().name());
                briefDTOS.add(briefDTO);
            }
            return taskMap;
        } catch (Exception ex) {
            // 降级路径：定时任务 repo 不可用时，不影响会话列表返回
            FineLoggerFactory.getLogger().info(
                    "Scheduled push task mapping is unavailable when loading sessions");
            // Any failure returns an empty map, so sessions load without tasks. The log is at info
            // level and does not include the exception.
            return Collections.emptyMap();
        }
    }

}
