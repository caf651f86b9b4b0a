/*
 * Serves the agent chat HTTP API under /ai/agent: file uploads, streamed chat and preview runs,
 * abort, history, session listing, renaming and deletion, artifact reads, downloads and skill
 * installs, share snapshots, and suggested follow-up questions. Most handlers build the caller's
 * UserAuthority from the servlet request, some also resolve a Locale, then check their inputs and
 * hand the work to one of the service beans taken from ConversationContext. The two chat endpoints
 * set streaming headers and return an SseEmitter that the chat service fills. The other endpoints
 * wrap their results in Response. Share links are built from the incoming request's own scheme,
 * host, port and path, and the session list is joined with scheduled push tasks through two
 * repositories.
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
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactService;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactTransferService;
import com.solberix.plugin.dora.agent.service.chat.AgentChatService;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactContentDTO;
import com.solberix.plugin.dora.agent.service.dto.ReportShareSnapshotDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.ScheduledTaskBriefDTO;
import com.solberix.plugin.dora.agent.service.dto.SessionItemDTO;
import com.solberix.plugin.dora.agent.service.dto.SessionListRequest;
import com.solberix.plugin.dora.agent.service.dto.ShareSnapshotDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadFileListDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadResultDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.AgentChatDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.AgentTestChatDTO;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.recommend.RecommendQuestionsService;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.plugin.dora.agent.service.share.DoraShareSnapshotService;
import com.solberix.plugin.dora.agent.service.share.ShareSnapshotItem;
import com.solberix.plugin.dora.agent.service.upload.UploadProxyService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.controller.request.AgentAbortRequest;
import com.solberix.plugin.dora.controller.request.AgentArtifactRequest;
import com.solberix.plugin.dora.controller.request.AgentChatRequest;
import com.solberix.plugin.dora.controller.request.AgentHistoryRequest;
import com.solberix.plugin.dora.controller.request.AgentTestChatRequest;
import com.solberix.plugin.dora.controller.request.AgentUploadRequest;
import com.solberix.plugin.dora.controller.request.CreateReportShareSnapshotRequest;
import com.solberix.plugin.dora.controller.request.CreateShareSnapshotRequest;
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

@RestController
@RequestMapping("/ai/agent")
@DoraPermission
public class AgentChatController {

    /**
     * Every service is looked up once, when the controller instance is created, so
     * ConversationContext must already be able to supply these beans at that point; the handlers
     * then share them across requests.
     */
    private final UserLanguageConfigService languageService =
            ConversationContext.getBean(UserLanguageConfigService.class);
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);
    private final AgentChatService chatService = ConversationContext.getBean(AgentChatService.class);
    private final DoraSessionService doraSessionService = ConversationContext.getBean(DoraSessionService.class);
    private final DoraShareSnapshotService shareSnapshotService = ConversationContext.getBean(DoraShareSnapshotService.class);
    private final UploadProxyService uploadProxyService = ConversationContext.getBean(UploadProxyService.class);
    private final AgentArtifactService artifactService = ConversationContext.getBean(AgentArtifactService.class);
    private final AgentArtifactTransferService artifactTransferService = ConversationContext.getBean(AgentArtifactTransferService.class);
    private final RecommendQuestionsService recommendQuestionsService = ConversationContext.getBean(RecommendQuestionsService.class);

    /**
     * Registers the given attachment ids with a chat session and returns the upload result. A
     * missing body, a blank sessionId or an empty id list gets an error Response without calling
     * the service, and any exception from the service is also turned into an error Response
     * carrying the exception message.
     */
    @PostMapping("/upload")
    public Response uploadFiles(@RequestBody AgentUploadRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        Locale locale = languageService.resolveLocale(userAuthority, httpReq);
        // The user and locale are built before this check because they need only the servlet
        // request, not the body.
        if (request == null) {
            return Response.error("", "request body cannot be empty");
        }
        String sessionId = request.getSessionId();
        // A value of only spaces counts as empty, but a valid id is passed on untrimmed.
        if (sessionId == null || sessionId.trim().isEmpty()) {
            FineLoggerFactory.getLogger().error("[AgentUpload] Upload failed, sessionId is empty");
            return Response.error("", "sessionId cannot be empty");
        }
        if (request.getAttachmentIds() == null || request.getAttachmentIds().isEmpty()) {
            FineLoggerFactory.getLogger().error("[AgentUpload] Upload failed, no attachmentIds provided, sessionId={}", sessionId);
            return Response.error("", "attachmentIds cannot be empty");
        }
        FineLoggerFactory.getLogger().info(
                "[AgentUpload] Upload files, sessionId={}, attachmentCount={}, userId={}",
                sessionId, request.getAttachmentIds().size(), userAuthority.getUserId());
        try {
            UploadResultDTO result = uploadProxyService.uploadFiles(sessionId, request.getAttachmentIds(), locale);
            return Response.ok(result);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AgentUpload] Upload failed, sessionId={}", sessionId, e);
            return Response.error("", e.getMessage());
        }
    }

    /**
     * Lists the files uploaded to a session, using the same blank-id rule and error-Response
     * handling as the upload endpoint.
     */
    @GetMapping("/upload/list")
    public Response listFiles(@RequestParam("sessionId") String sessionId, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        Locale locale = languageService.resolveLocale(userAuthority, httpReq);
        if (sessionId == null || sessionId.trim().isEmpty()) {
            FineLoggerFactory.getLogger().error("[AgentUpload] List files failed, sessionId is empty");
            return Response.error("", "sessionId cannot be empty");
        }
        FineLoggerFactory.getLogger().info(
                "[AgentUpload] List files, sessionId={}, userId={}", sessionId, userAuthority.getUserId());
        try {
            UploadFileListDTO result = uploadProxyService.listFiles(sessionId, locale);
            return Response.ok(result);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AgentUpload] List files failed, sessionId={}", sessionId, e);
            return Response.error("", e.getMessage());
        }
    }

    /**
     * Removes one uploaded file from a session by attachment id; both ids must be non-blank, and
     * success is reported with an empty success Response.
     */
    @PostMapping("/upload/delete")
    public Response deleteFile(@RequestBody UploadDeleteRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        Locale locale = languageService.resolveLocale(userAuthority, httpReq);
        String sessionId = request.getSessionId();
        String attachmentId = request.getAttachmentId();
        if (sessionId == null || sessionId.trim().isEmpty()) {
            FineLoggerFactory.getLogger().error("[AgentUpload] Delete file failed, sessionId is empty");
            return Response.error("", "sessionId cannot be empty");
        }
        if (attachmentId == null || attachmentId.trim().isEmpty()) {
            FineLoggerFactory.getLogger().error("[AgentUpload] Delete file failed, attachmentId is empty, sessionId={}", sessionId);
            return Response.error("", "attachmentId cannot be empty");
        }
        FineLoggerFactory.getLogger().info(
                "[AgentUpload] Delete file, sessionId={}, attachmentId={}, userId={}",
                sessionId, attachmentId, userAuthority.getUserId());
        try {
            uploadProxyService.deleteFileByAttachmentId(sessionId, attachmentId, locale);
            return Response.success();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AgentUpload] Delete file failed, sessionId={}, attachmentId={}",
                    sessionId, attachmentId, e);
            return Response.error("", e.getMessage());
        }
    }

    /**
     * Starts a streamed agent reply for a session and returns the emitter at once. The reply
     * itself reaches the client only through the events the chat service sends on this emitter.
     */
    @PostMapping("/chat")
    public SseEmitter chat(@RequestBody AgentChatRequest request, HttpServletRequest httpReq, HttpServletResponse response) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        Locale userLocale = languageService.resolveLocale(userAuthority, httpReq);
        FineLoggerFactory.getLogger().info(
                "[AgentChat] Chat started, agentId={}, conversationId={}, locale={}",
                request.getAgentId(),
                request.getSessionId(),
                userLocale.toLanguageTag());

        // 1800_000 milliseconds is 1,800 seconds, so a stream that is still open after 30 minutes
        // times out.
        SseEmitter sseEmitter = new SseEmitter(1800_000L);
        // The headers go onto the raw response before the emitter is returned, so they are already
        // set when the first event is written.
        setSseHeaders(response);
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
        // The same emitter object is returned below, so everything the client receives comes from
        // what the service sends on it.
        chatService.chat(agentChatDTO, sseEmitter);
        return sseEmitter;
    }

    /**
     * Runs a chat against an agent configuration sent in the request instead of a stored agent id.
     * It requires the AGENT_MANAGE_CREATE permission in addition to the class-level check, and
     * unlike the main chat it passes no run id or last event id.
     */
    @PostMapping("/chat/preview")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_CREATE)
    public SseEmitter testChat(@RequestBody AgentTestChatRequest request, HttpServletRequest httpReq, HttpServletResponse response) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        Locale userLocale = languageService.resolveLocale(userAuthority, httpReq);
        FineLoggerFactory.getLogger().info(
                "[AgentChat] Test chat started, queryId={}, locale={}",
                request.getQueryId(),
                userLocale.toLanguageTag());

        SseEmitter sseEmitter = new SseEmitter(1800_000L);
        setSseHeaders(response);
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
        chatService.previewChat(agentTestChatDTO, sseEmitter);
        return sseEmitter;
    }

    /**
     * Closes a session for the current user. It returns void, so the client gets no Response body,
     * only the status.
     */
    @PostMapping("/close")
    public void close(@RequestBody AgentHistoryRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        FineLoggerFactory.getLogger().info("[AgentChat] Close session, conversationId={}", request.getSessionId());
        doraSessionService.closeSession(request.getSessionId(), userAuthority);
    }

    /**
     * Asks the chat service to stop a running query, identified by session, query and run id. A
     * success Response is returned whenever the service call returns without throwing.
     */
    @PostMapping("/interrupt")
    public Response abort(@RequestBody AgentAbortRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        FineLoggerFactory.getLogger().info("[AgentChat] Abort request, sessionId={}, queryId={}",
                request.getSessionId(), request.getQueryId());
        chatService.abort(request.getSessionId(), request.getQueryId(), request.getRunId(), userAuthority);
        return Response.success();
    }

    /**
     * Returns the session's stored history as the service produces it, checked against the current
     * user's authority.
     */
    @PostMapping("/history")
    public Response history(@RequestBody AgentHistoryRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        FineLoggerFactory.getLogger().info("[AgentChat] Get history, agentId={}, conversationId={}",
                request.getAgentId(), request.getSessionId());
        return Response.ok(doraSessionService.getSessionHistory(request.getSessionId(), userAuthority));
    }

    /**
     * Returns the resources referenced by one query in a session; the ids are passed through
     * unchecked.
     */
    @PostMapping("/query/resources")
    @Deprecated
    public Response queryResourceReferences(@RequestBody QueryResourceReferenceRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        FineLoggerFactory.getLogger().info("[AgentChat] Get query resource references, sessionId={}, queryId={}",
                request.getSessionId(), request.getQueryId());
        return Response.ok(doraSessionService.getQueryResourceReferences(request.getSessionId(), request.getQueryId(), userAuthority));
    }

    /**
     * Returns the content of one artifact file in a session. The work runs inside the shared
     * exception handler, with the given text as its failure message.
     */
    @PostMapping("/artifact/content")
    public Response getArtifactContent(@RequestBody AgentArtifactRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        return aiExceptionHandler.handleException(() -> {
            // The null check is inside the callback, so a missing body goes to the same handler as
            // a failure inside the service.
            if (request == null) {
                throw new IllegalArgumentException("request body cannot be empty");
            }
            AgentArtifactContentDTO dto = artifactService.getArtifactContent(
                    request.getSessionId(), request.getPath(), userAuthority);
            return Response.ok(dto);
        }, "get artifact content failed");
    }

    /**
     * Streams an artifact file straight into the servlet response instead of returning a Response.
     * Login is checked from the cookie token. Format and page are optional and reach the transfer
     * service as null when absent.
     */
    @GetMapping("/artifact/download")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public void downloadArtifact(@RequestParam("sessionId") String sessionId,
                                 @RequestParam("path") String path,
                                 @RequestParam(value = "format", required = false) String format,
                                 @RequestParam(value = "page", required = false) Integer page,
                                 HttpServletRequest httpReq,
                                 HttpServletResponse response) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        artifactTransferService.streamToResponse(sessionId, path, format, page, userAuthority, response);
    }

    /**
     * Reads an artifact through a share id instead of a session. No UserAuthority is built, so the
     * service receives only the share id and path.
     */
    @GetMapping("/share/snapshot/artifact/content")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public Response getShareArtifactContent(@RequestParam("shareId") String shareId,
                                            @RequestParam("path") String path) {
        return aiExceptionHandler.handleException(() -> {
            AgentArtifactContentDTO dto = artifactService.getShareArtifactContent(shareId, path);
            return Response.ok(dto);
        }, "get share artifact content failed");
    }

    /**
     * Streams an artifact reached through a share id into the response, with the same optional
     * format and page as the session download.
     */
    @GetMapping("/share/snapshot/artifact/download")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public void downloadShareArtifact(@RequestParam("shareId") String shareId,
                                      @RequestParam("path") String path,
                                      @RequestParam(value = "format", required = false) String format,
                                      @RequestParam(value = "page", required = false) Integer page,
                                      HttpServletResponse response) {
        artifactTransferService.streamShareToResponse(shareId, path, format, page, response);
    }

    /**
     * Installs a skill from an artifact path, reading fields from a raw JSON body. A missing body
     * throws before the user is built, and this exception is not wrapped in an error Response
     * here.
     */
    @PostMapping("/artifact/install")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public Response installSkill(@RequestBody JSONObject request, HttpServletRequest httpReq) {
        if (request == null) {
            throw new IllegalArgumentException("request body cannot be empty");
        }
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        String creatorId = request.getString("creatorId");
        // When the body gives no creatorId, or only spaces, the caller's own user id is used as
        // the creator.
        if (creatorId == null || creatorId.trim().isEmpty()) {
            creatorId = userAuthority.getUserId();
        }
        JSONObject result = artifactService.installSkill(
                request.getString("sessionId"),
                request.getString("path"),
                creatorId,
                Boolean.TRUE.equals(request.getBoolean("overwrite")),
                userAuthority);
        return Response.ok(result);
    }

    /**
     * Lists the current user's sessions for one agent, newest activity data included, each with
     * any scheduled push tasks linked to it.
     */
    @PostMapping("/sessions")
    public Response sessions(@RequestBody SessionListRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        String agentId = request.getAgentId();
        String userId = userAuthority.getUserId();
        FineLoggerFactory.getLogger().info("[AgentChat] Get sessions, agentId={}, userId={}", agentId, userId);
        // A missing or blank agentId returns an empty list without querying sessions at all.
        if (agentId == null || agentId.trim().isEmpty()) {
            return Response.ok(new ArrayList<SessionItemDTO>());
        }
        List<AgentSession> sessionList = doraSessionService.findByUserIdAndAgentId(userAuthority, agentId);
        // Tasks for all sessions are loaded together, so the mapping below only looks them up by
        // session id.
        Map<String, List<ScheduledTaskBriefDTO>> scheduledTaskMap = loadScheduledTaskMap(sessionList);
        List<SessionItemDTO> sessionItemDTOS =
                sessionList.stream().map(session -> {
                    SessionItemDTO dto = new SessionItemDTO();
                    dto.setId(session.getSessionId());
                    dto.setName(session.getName());
                    // Sessions that were never active fall back to their creation time.
                    dto.setTimestamp(session.getLastActiveAt() != null ? session.getLastActiveAt() : session.getCreatedAt());
                    // Sessions with no linked task get an empty list rather than null.
                    dto.setScheduledTasks(scheduledTaskMap.getOrDefault(session.getSessionId(), Collections.emptyList()));
                    return dto;
                }).collect(Collectors.toList());
        return Response.ok(sessionItemDTOS);
    }

    /**
     * Deletes a session after checking that its id is not blank; a blank id throws
     * IllegalArgumentException instead of returning an error Response.
     */
    @PostMapping("/session/delete")
    public Response deleteSession(@RequestBody SessionDeleteRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        if (request.getSessionId() == null || request.getSessionId().trim().isEmpty()) {
            throw new IllegalArgumentException("sessionId cannot be empty");
        }
        FineLoggerFactory.getLogger().info("[AgentChat] Delete session, sessionId={}", request.getSessionId());
        doraSessionService.deleteSession(request.getSessionId(), userAuthority);
        return Response.success();
    }

    /**
     * Renames a session. Both id and name must be non-blank, and only the name is trimmed before
     * it is stored.
     */
    @PostMapping("/session/rename")
    public Response renameSession(@RequestBody SessionRenameRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        if (request.getSessionId() == null || request.getSessionId().trim().isEmpty()) {
            throw new IllegalArgumentException("sessionId cannot be empty");
        }
        if (request.getName() == null || request.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("name cannot be empty");
        }
        // For example, a name of "  Q3 sales  " is saved as "Q3 sales".
        doraSessionService.renameSession(request.getSessionId(), request.getName().trim(), userAuthority);
        return Response.success();
    }

    /**
     * Creates a share snapshot of chosen queries in a session and returns it with a share link
     * built from the current request.
     */
    @PostMapping("/share/snapshot")
    public Response createShareSnapshot(@RequestBody CreateShareSnapshotRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        FineLoggerFactory.getLogger().info("[AgentChat] Create share snapshot, agentId={}, sessionId={}",
                request.getAgentId(), request.getSessionId());
        // Each requested item keeps its query id and whether that query's thinking should be
        // included in the shared copy.
        List<ShareSnapshotItem> items = request.getItems().stream()
                .map(r -> {
                    ShareSnapshotItem item = new ShareSnapshotItem();
                    item.setQueryId(r.getQueryId());
                    item.setIncludeThinking(r.isIncludeThinking());
                    return item;
                })
                .collect(Collectors.toList());
        ShareSnapshotDTO dto = shareSnapshotService.createShareSnapshot(
                request.getAgentId(), request.getSessionId(), items, userAuthority);
        String baseUrl = buildBaseUrl(httpReq);
        dto.setShareUrl(baseUrl + "/dora/chat/share/" + dto.getShareId());
        return Response.ok(dto);
    }

    /**
     * Returns the stored snapshot for a share id; no user authority is built or passed.
     */
    @GetMapping("/share/snapshot/detail")
    public Response getShareSnapshotDetail(@RequestParam String shareId) {
        FineLoggerFactory.getLogger().info("[AgentChat] Get share snapshot detail, shareId={}", shareId);
        return Response.ok(shareSnapshotService.getShareSnapshotDetail(shareId));
    }

    /**
     * Creates a snapshot for a single query's report and returns it with a link under the
     * reportshare path instead of the share path.
     */
    @PostMapping("/share/report/snapshot")
    @Deprecated
    public Response createReportShareSnapshot(@RequestBody CreateReportShareSnapshotRequest request,
                                              HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        FineLoggerFactory.getLogger().info("[AgentChat] Create report share snapshot, sessionId={}, queryId={}",
                request.getSessionId(), request.getQueryId());
        ShareSnapshotDTO dto = shareSnapshotService.createReportShareSnapshot(
                request.getAgentId(), request.getSessionId(), request.getQueryId(), userAuthority);
        String baseUrl = buildBaseUrl(httpReq);
        dto.setShareUrl(baseUrl + "/dora/chat/reportshare/" + dto.getShareId());
        return Response.ok(dto);
    }

    /**
     * Returns the report snapshot for a share id, again without building a user authority.
     */
    @Deprecated
    @GetMapping("/share/report/snapshot/detail")
    public Response getReportShareSnapshotDetail(@RequestParam String shareId) {
        FineLoggerFactory.getLogger().info("[AgentChat] Get report share snapshot detail, shareId={}", shareId);
        ReportShareSnapshotDetailDTO detailDTO = shareSnapshotService.getReportShareSnapshotDetail(shareId);
        return Response.ok(detailDTO);
    }

    /**
     * Asks for suggested follow-up questions for a query in a session and returns them under the
     * single key "suggestions".
     */
    @PostMapping("/recommend/questions")
    public Response recommendQuestions(@RequestBody RecommendQuestionsRequest request, HttpServletRequest httpReq) {
        // Inputs are checked before the user and locale are built, so a bad request costs no
        // lookups; answerSummary is optional and not checked.
        if (request == null || request.getSessionId() == null || request.getSessionId().trim().isEmpty()) {
            return Response.error("", "sessionId cannot be empty");
        }
        if (request.getQuery() == null || request.getQuery().trim().isEmpty()) {
            return Response.error("", "query cannot be empty");
        }
        FineLoggerFactory.getLogger().info("[RecommendQuestions] Get suggestions, sessionId={}", request.getSessionId());
        // A count of zero or less falls back to three, so n = 0 or n = -2 asks for 3 suggestions
        // while n = 5 asks for 5.
        int n = request.getN() > 0 ? request.getN() : 3;
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        Locale userLocale = languageService.resolveLocale(userAuthority, httpReq);
        List<String> suggestions = recommendQuestionsService.getSuggestions(
                request.getSessionId(), request.getQuery(), request.getAnswerSummary(), n, userAuthority, userLocale);
        Map<String, Object> result = new HashMap<>();
        result.put("suggestions", suggestions);
        return Response.ok(result);
    }

    /**
     * Marks the response as a UTF-8 server-sent event stream that must not be cached and keeps the
     * connection open. X-Accel-Buffering set to no tells an nginx proxy not to buffer the stream,
     * so events reach the client as they are sent.
     */
    private void setSseHeaders(HttpServletResponse response) {
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("X-Accel-Buffering", "no");
    }

    /**
     * Picks the event id a client last saw. A non-blank body value wins and is trimmed; otherwise
     * the header is trimmed if present, else null. For example, a body of " 42 " gives "42", a
     * blank body with header "17" gives "17", and neither gives null.
     */
    private String resolveLastEventId(AgentChatRequest request, HttpServletRequest httpReq) {
        if (request != null && request.getLastEventId() != null && !request.getLastEventId().trim().isEmpty()) {
            return request.getLastEventId().trim();
        }
        String header = httpReq.getHeader("Last-Event-ID");
        // A header of only spaces gives an empty string here, not null.
        return header == null ? null : header.trim();
    }

    /**
     * Builds the base URL that share links are appended to, from the request's scheme, server name
     * and port plus the context path and any path segment before /ai/agent. The port is always
     * written out, even when it is the scheme's default.
     */
    private String buildBaseUrl(HttpServletRequest request) {
        String scheme = request.getScheme();
        String host = request.getServerName();
        int port = request.getServerPort();
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        String requestUri = request.getRequestURI() == null ? "" : request.getRequestURI();
        // If the request URI does not start with the context path, the whole URI is searched
        // instead.
        String pathAfterContext = requestUri.startsWith(contextPath)
                ? requestUri.substring(contextPath.length())
                : requestUri;
        int agentIndex = pathAfterContext.indexOf("/ai/agent");
        // Only a match after the start keeps a prefix: for "/decision/ai/agent/x" the index is 9
        // and the prefix is "/decision", while a path that starts with /ai/agent gives an index of
        // 0 and no prefix.
        String prefixPath = agentIndex > 0 ? pathAfterContext.substring(0, agentIndex) : "";
        return scheme + "://" + host + ":" + port + contextPath + prefixPath;
    }

    /**
     * Maps each session id to brief descriptions of the scheduled push tasks linked to it. All
     * mappings come from one query over the session ids, then each task is fetched by id. Any
     * failure gives an empty map, so sessions are still listed, only without tasks.
     */
    private Map<String, List<ScheduledTaskBriefDTO>> loadScheduledTaskMap(List<AgentSession> sessions) {
        if (sessions == null || sessions.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            // The repositories are fetched per call inside the try, so a failed lookup also falls
            // back to an empty map instead of failing the session list.
            ScheduledPushConversationMappingRepo mappingRepo =
                    ConversationContext.getBean(ScheduledPushConversationMappingRepo.class);
            ScheduledPushTaskRepo taskRepo = ConversationContext.getBean(ScheduledPushTaskRepo.class);
            // Null or blank session ids are dropped before the query, and if none remain the
            // repositories are never queried.
            List<String> conversationIds = sessions.stream()
                    .map(AgentSession::getSessionId)
                    .filter(id -> id != null && !id.trim().isEmpty())
                    .collect(Collectors.toList());
            if (conversationIds.isEmpty()) {
                return Collections.emptyMap();
            }
            // A LinkedHashMap keeps session keys in the order their first mapping was read.
            Map<String, List<ScheduledTaskBriefDTO>> taskMap = new LinkedHashMap<>();
            for (ScheduledPushConversationMappingEntity mapping : mappingRepo.findByConversationIds(conversationIds)) {
                // Mappings missing either id are skipped, since they cannot be attached to a
                // session or resolved to a task.
                if (mapping == null || mapping.getConversationId() == null || mapping.getTaskId() == null) {
                    continue;
                }
                // Each mapping costs its own task lookup, and a mapping whose task is not found is
                // skipped.
                ScheduledPushTaskBean task = taskRepo.findById(mapping.getTaskId());
                if (task == null) {
                    continue;
                }
                // A session linked to several tasks collects them all in one list, in mapping
                // order.
                List<ScheduledTaskBriefDTO> briefDTOS = taskMap.computeIfAbsent(
                        mapping.getConversationId(), key -> new ArrayList<>());
                ScheduledTaskBriefDTO briefDTO = new ScheduledTaskBriefDTO();
                briefDTO.setTaskId(task.getId());
                briefDTO.setTaskName(task.getTaskName());
                // Task type and status are stored as their enum names, and as null when unset.
                briefDTO.setTaskType(task.getTaskType() == null ? null : task.getTaskType().name());
                briefDTO.setStatus(task.getStatus() == null ? null : task.getStatus().name());
                briefDTOS.add(briefDTO);
            }
            return taskMap;
        } catch (Exception ex) {
            // Logged at info level without the exception, then an empty map is returned.
            FineLoggerFactory.getLogger().info("Scheduled push task mapping is unavailable when loading sessions");
            return Collections.emptyMap();
        }
    }
}
