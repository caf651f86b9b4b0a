/*
 * Exposes HTTP endpoints under /ai/agent/share that create, reconfigure and serve three kinds of
 * shares: single agent artifacts, resource-library files and session snapshots, plus two
 * deprecated report-snapshot endpoints. Create and config endpoints build the caller's
 * UserAuthority, hand the work to a share service, and then set a share URL built from the
 * incoming request by buildBaseUrl. Read endpoints set required = false on both permission
 * annotations. They classify the caller with resolveShareVisitor instead, and the share services
 * use that result to throw login-required or permission-denied exceptions. Those exceptions become
 * 401 or 403 statuses plus an error Response, and every endpoint except the two deprecated ones
 * runs inside aiExceptionHandler.handleException.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactPreviewException;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactService;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactTransferService;
import com.solberix.plugin.dora.agent.service.dto.ArtifactShareDTO;
import com.solberix.plugin.dora.agent.service.dto.ArtifactShareDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.ShareSnapshotDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadFileListDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFileContentDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFileDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFileShareDetailDTO;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.library.ResourceLibraryService;
import com.solberix.plugin.dora.agent.service.share.DoraArtifactShareService;
import com.solberix.plugin.dora.agent.service.share.DoraLibraryFileShareService;
import com.solberix.plugin.dora.agent.service.share.DoraShareSnapshotService;
import com.solberix.plugin.dora.agent.service.share.ShareLoginRequiredException;
import com.solberix.plugin.dora.agent.service.share.SharePermissionDeniedException;
import com.solberix.plugin.dora.agent.service.share.SharePublicDisabledException;
import com.solberix.plugin.dora.agent.service.share.ShareSnapshotItem;
import com.solberix.plugin.dora.agent.service.share.ShareVisitor;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPermissionStrategy;
import com.solberix.plugin.dora.auth.service.DoraAuthorizationService;
import com.solberix.plugin.dora.controller.request.CreateArtifactShareRequest;
import com.solberix.plugin.dora.controller.request.CreateLibraryFileShareRequest;
import com.solberix.plugin.dora.controller.request.CreateReportShareSnapshotRequest;
import com.solberix.plugin.dora.controller.request.CreateShareSnapshotRequest;
import com.solberix.plugin.dora.controller.request.UpdateArtifactShareConfigRequest;
import com.solberix.plugin.dora.controller.request.UpdateLibraryFileShareConfigRequest;
import com.solberix.plugin.dora.controller.request.UpdateShareSnapshotConfigRequest;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.login.DecisionLoginServiceProvider;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AI 智能体分享控制器
 */
@RestController
@RequestMapping("/ai/agent/share")
@DoraPermission
public class AgentShareController {

    /**
     * Only this exact, case-sensitive value of selectionScope makes createShareSnapshot share the
     * whole session. Null or any other value, such as "ALL", falls back to the explicit item list,
     * which must then be non-empty.
     */
    private static final String SHARE_SELECTION_SCOPE_ALL = "all";

    /**
     * Service references are looked up from ConversationContext once, when the controller instance
     * is constructed, and every request handled by that instance reuses them.
     * DoraAuthorizationService is the exception: resolveShareVisitor fetches it on each call.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    /**
     * Handles the snapshot family: creation by item list or by whole session, config updates, and
     * the detail, upload-list, datasource and session-resource reads, each of which is given the
     * visitor classification.
     */
    private final DoraShareSnapshotService shareSnapshotService = ConversationContext
            .getBean(DoraShareSnapshotService.class);
    /**
     * Creates and reconfigures single-artifact shares and serves their detail and inline content.
     * Downloads of the same shares go through artifactTransferService instead.
     */
    private final DoraArtifactShareService artifactShareService = ConversationContext
            .getBean(DoraArtifactShareService.class);
    /**
     * Owns library-file shares. Its getVisibleLibraryFile is the gate that both preview and
     * download pass before resourceLibraryService streams the persisted file.
     */
    private final DoraLibraryFileShareService libraryFileShareService = ConversationContext
            .getBean(DoraLibraryFileShareService.class);
    /**
     * Used only for artifact content embedded in a snapshot share, where the artifact is addressed
     * by shareId plus a path.
     */
    private final AgentArtifactService artifactService = ConversationContext.getBean(AgentArtifactService.class);
    /**
     * Writes artifact bytes straight into the HttpServletResponse for both snapshot-embedded and
     * single-artifact downloads, which is why those endpoints return null on success.
     */
    private final AgentArtifactTransferService artifactTransferService = ConversationContext
            .getBean(AgentArtifactTransferService.class);
    /**
     * Serves persisted library files by fileId only. It is reached only after
     * libraryFileShareService has resolved the share into a visible ResourceLibraryFileDTO.
     */
    private final ResourceLibraryService resourceLibraryService = ConversationContext
            .getBean(ResourceLibraryService.class);
    /**
     * Consulted only by resolveShareLocale, to pick the locale passed to the uploaded-file list.
     */
    private final UserLanguageConfigService languageService = ConversationContext.getBean(UserLanguageConfigService.class);

    // ==================== 智能体分享文件 ====================

    /**
     * 获取分享产物文件内容，供内嵌产物预览使用。
     *
     * @param shareId 分享ID
     * @param path 产物文件路径
     * @param httpReq HTTP请求
     * @param response HTTP响应
     * @return 产物预览内容
     */
    @GetMapping("/snapshot/artifact/content")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response getShareArtifactContent(@RequestParam("shareId") String shareId,
                                            @RequestParam("path") String path,
                                            HttpServletRequest httpReq,
                                            HttpServletResponse response) {
        // The visitor is resolved before the try block, and resolveShareVisitor absorbs its own
        // lookup and permission failures by falling back to ANONYMOUS or LOGGED_IN. The service
        // receives shareId, path and visitor. It either returns preview content, wrapped here in
        // Response.ok, or throws one of the three exceptions caught below. Anything else
        // propagates out of the lambda to handleException together with the message given as its
        // second argument.
        return aiExceptionHandler.handleException(() -> {
            ShareVisitor visitor = resolveShareVisitor(httpReq);
            try {
                return Response.ok(artifactService.getShareArtifactContent(shareId, path, visitor));
            } catch (AgentArtifactPreviewException previewException) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get share artifact content preview failed, shareId={}, path={}",
                        shareId,
                        path,
                        previewException);
                // A preview failure leaves the HTTP status untouched and reuses the exception's
                // code as both the error code and the message, so the client sees the same token
                // in both fields.
                return Response.error(previewException.getCode(), previewException.getCode());
            } catch (ShareLoginRequiredException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get share artifact content failed, login required, shareId={}, path={}",
                        shareId,
                        path,
                        e);
                // The 401 is set directly on the servlet response, while the Response body carries
                // an empty code and a fixed message. Together these separate this case from the
                // denial branch below, which sends 403 with code 81216006.
                writeUnauthorized(response);
                return Response.error("", "login required");
            } catch (SharePermissionDeniedException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get share artifact content failed, permission denied, shareId={}, path={}",
                        shareId,
                        path,
                        e);
                // Every read endpoint in this controller answers SharePermissionDeniedException
                // with this same pairing of status 403 and code 81216006.
                writeForbidden(response);
                return Response.error("81216006", "permission denied");
            }
        }, "get share artifact content failed");
    }

    /**
     * 下载分享产物文件。
     *
     * @param shareId 分享ID
     * @param path 产物文件路径
     * @param format 下载格式，可为空
     * @param page 分页页码，可为空
     * @param httpReq HTTP请求
     * @param response HTTP响应
     * @return 响应对象，成功下载返回null（流已写出）
     */
    @GetMapping("/snapshot/artifact/download")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response downloadShareArtifact(@RequestParam("shareId") String shareId,
                                          @RequestParam("path") String path,
                                          @RequestParam(value = "format", required = false) String format,
                                          @RequestParam(value = "page", required = false) Integer page,
                                          HttpServletRequest httpReq,
                                          HttpServletResponse response) {
        // Unlike the content endpoint, the visitor is resolved here as an argument inside the try.
        // On success null is returned because the transfer service has already written the bytes
        // into response, so no JSON body follows.
        return aiExceptionHandler.handleException(() -> {
            try {
                // Both format and page may be null. They are passed through unchanged, and only
                // the transfer service decides what a missing value means.
                artifactTransferService.streamShareToResponse(shareId,
                        path,
                        format,
                        page,
                        resolveShareVisitor(httpReq),
                        response);
                return null;
            } catch (ShareLoginRequiredException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Download share artifact failed, login required, shareId={}, path={}",
                        shareId,
                        path,
                        e);
                writeUnauthorized(response);
                return Response.error("", "login required");
            } catch (SharePermissionDeniedException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Download share artifact failed, permission denied, shareId={}, path={}",
                        shareId,
                        path,
                        e);
                writeForbidden(response);
                return Response.error("81216006", "permission denied");
            }
        }, "download share artifact failed");
    }

    // ==================== 单文件分享 ====================

    /**
     * 创建单文件分享链接
     *
     * @param request HTTP请求体，包含分享参数
     * @param httpReq HTTP请求
     * @return 响应对象，包含分享详情
     */
    @PostMapping("/artifact")
    public Response createArtifactShare(@RequestBody CreateArtifactShareRequest request,
                                        HttpServletRequest httpReq) {
        // UserAuthorityUtil.constructUser runs before the body null check, so the caller is built
        // from the request even when the body is missing. Apart from the null body, no request
        // field is validated here: agentId, sessionId, artifactPath, fileName and visibility reach
        // the share service as received.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            if (request == null) {
                return Response.error("", "request body cannot be empty");
            }
            FineLoggerFactory.getLogger().info(
                    "[AgentShare] Create artifact share, agentId={}, sessionId={}, path={}",
                    request.getAgentId(),
                    request.getSessionId(),
                    request.getArtifactPath());
            ArtifactShareDTO dto;
            try {
                dto = artifactShareService.createArtifactShare(request.getAgentId(),
                        request.getSessionId(),
                        request.getArtifactPath(),
                        request.getFileName(),
                        request.getVisibility(),
                        userAuthority);
            } catch (SharePublicDisabledException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Create artifact share failed, public share disabled, sessionId={}",
                        request.getSessionId(),
                        e);
                // Refusal of a public share returns code 81216007 and leaves the HTTP status
                // unchanged, unlike the 401 and 403 branches of the read endpoints. Each
                // non-deprecated create and config endpoint handles this exception the same way.
                return Response.error("81216007", "public share disabled");
            }
            String baseUrl = buildBaseUrl(httpReq);
            dto.setShareUrl(baseUrl + "/dora/chat/fileshare/" + dto.getShareId());
            return Response.ok(dto);
        }, "create artifact share failed");
    }

    /**
     * 更新单文件分享配置
     *
     * @param request HTTP请求体，包含更新参数
     * @param httpReq HTTP请求
     * @return 响应对象，包含分享详情
     */
    @PostMapping("/artifact/config")
    public Response updateArtifactShareConfig(@RequestBody UpdateArtifactShareConfigRequest request,
                                              HttpServletRequest httpReq) {
        // Unlike creation, config updates reject a shareId that is null, empty or whitespace only
        // (trim, then isEmpty) before calling the service. Visibility itself is passed through
        // without a check here.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            if (request == null) {
                return Response.error("", "request body cannot be empty");
            }
            if (request.getShareId() == null || request.getShareId().trim().isEmpty()) {
                return Response.error("", "shareId cannot be empty");
            }
            FineLoggerFactory.getLogger().info(
                    "[AgentShare] Update artifact share config, shareId={}",
                    request.getShareId());
            ArtifactShareDTO dto;
            try {
                dto = artifactShareService.updateArtifactShareConfig(request.getShareId(),
                        request.getVisibility(),
                        userAuthority);
            } catch (SharePublicDisabledException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Update artifact share config failed, public share disabled, shareId={}",
                        request.getShareId(),
                        e);
                return Response.error("81216007", "public share disabled");
            }
            String baseUrl = buildBaseUrl(httpReq);
            // The URL is rebuilt with the same /dora/chat/fileshare/ path used at creation, so for
            // the same host an updated share keeps the same URL shape.
            dto.setShareUrl(baseUrl + "/dora/chat/fileshare/" + dto.getShareId());
            return Response.ok(dto);
        }, "update artifact share config failed");
    }

    /**
     * 查询单文件分享详情
     *
     * @param shareId 分享ID
     * @param httpReq HTTP请求
     * @param response HTTP响应
     * @return 响应对象，包含分享详情
     */
    @GetMapping("/artifact/detail")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response getArtifactShareDetail(@RequestParam String shareId,
                                           HttpServletRequest httpReq,
                                           HttpServletResponse response) {
        // A missing shareId is rejected by parameter binding before this code runs, but an empty
        // value still reaches the service. The service decides from the visitor classification
        // whether to return the detail or throw one of the two share exceptions handled below.
        return aiExceptionHandler.handleException(() -> {
            FineLoggerFactory.getLogger().info(
                    "[AgentShare] Get artifact share detail, shareId={}",
                    shareId);
            try {
                ArtifactShareDetailDTO detailDTO = artifactShareService.getArtifactShareDetail(shareId,
                        resolveShareVisitor(httpReq));
                return Response.ok(detailDTO);
            } catch (ShareLoginRequiredException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get artifact share detail failed, login required, shareId={}",
                        shareId,
                        e);
                writeUnauthorized(response);
                return Response.error("", "login required");
            } catch (SharePermissionDeniedException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get artifact share detail failed, permission denied, shareId={}",
                        shareId,
                        e);
                writeForbidden(response);
                return Response.error("81216006", "permission denied");
            }
        }, "get artifact share detail failed");
    }

    /**
     * 获取单文件分享内容，供内嵌产物预览使用。
     *
     * @param shareId 分享ID
     * @param httpReq HTTP请求
     * @param response HTTP响应
     * @return 产物预览内容
     */
    @GetMapping("/artifact/content")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response getArtifactShareContent(@RequestParam("shareId") String shareId,
                                            HttpServletRequest httpReq,
                                            HttpServletResponse response) {
        // Follows the same flow as the snapshot artifact content endpoint, except that the
        // artifact is identified by shareId alone and no path parameter is taken.
        return aiExceptionHandler.handleException(() -> {
            ShareVisitor visitor = resolveShareVisitor(httpReq);
            try {
                return Response.ok(artifactShareService.getArtifactShareContent(shareId, visitor));
            } catch (AgentArtifactPreviewException previewException) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get artifact share content preview failed, shareId={}",
                        shareId,
                        previewException);
                // As in the snapshot variant, the preview code fills both error fields and this
                // method sets no status.
                return Response.error(previewException.getCode(), previewException.getCode());
            } catch (ShareLoginRequiredException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get artifact share content failed, login required, shareId={}",
                        shareId,
                        e);
                writeUnauthorized(response);
                return Response.error("", "login required");
            } catch (SharePermissionDeniedException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get artifact share content failed, permission denied, shareId={}",
                        shareId,
                        e);
                writeForbidden(response);
                return Response.error("81216006", "permission denied");
            }
        }, "get artifact share content failed");
    }

    /**
     * 下载单文件分享文件。
     *
     * @param shareId 分享ID
     * @param format 下载格式，可为空
     * @param page 分页页码，可为空
     * @param httpReq HTTP请求
     * @param response HTTP响应
     * @return 响应对象，成功下载返回null（流已写出）
     */
    @GetMapping("/artifact/download")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response downloadArtifactShare(@RequestParam("shareId") String shareId,
                                          @RequestParam(value = "format", required = false) String format,
                                          @RequestParam(value = "page", required = false) Integer page,
                                          HttpServletRequest httpReq,
                                          HttpServletResponse response) {
        // Streams the single-artifact share through streamArtifactShareToResponse, with format and
        // page passed as null when absent. Success returns null because the response body has
        // already been written.
        return aiExceptionHandler.handleException(() -> {
            try {
                artifactTransferService.streamArtifactShareToResponse(shareId,
                        format,
                        page,
                        resolveShareVisitor(httpReq),
                        response);
                return null;
            } catch (ShareLoginRequiredException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Download artifact share failed, login required, shareId={}",
                        shareId,
                        e);
                writeUnauthorized(response);
                return Response.error("", "login required");
            } catch (SharePermissionDeniedException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Download artifact share failed, permission denied, shareId={}",
                        shareId,
                        e);
                writeForbidden(response);
                return Response.error("81216006", "permission denied");
            }
        }, "download artifact share failed");
    }

    // ==================== 资源库文件分享 ====================

    /**
     * 创建资源库已持久化文件分享链接。
     *
     * @param request 创建请求
     * @param httpReq HTTP请求
     * @return 分享详情
     */
    @PostMapping("/library/file")
    public Response createLibraryFileShare(@RequestBody CreateLibraryFileShareRequest request,
                                           HttpServletRequest httpReq) {
        // Shares a persisted library file by fileId alone; no agentId or sessionId is involved,
        // unlike artifact shares. Only a null body is rejected here.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            if (request == null) {
                return Response.error("", "request body cannot be empty");
            }
            FineLoggerFactory.getLogger().info(
                    "[AgentShare] Create resource library file share, fileId={}",
                    request.getFileId());
            ArtifactShareDTO dto;
            try {
                dto = libraryFileShareService.createLibraryFileShare(request.getFileId(),
                        request.getVisibility(),
                        userAuthority);
            } catch (SharePublicDisabledException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Create resource library file share failed, public share disabled, fileId={}",
                        request.getFileId(),
                        e);
                return Response.error("81216007", "public share disabled");
            }
            String baseUrl = buildBaseUrl(httpReq);
            // Library-file shares use their own /dora/chat/library/fileshare/ path, separate from
            // the artifact /dora/chat/fileshare/ path, so the URL shows which kind of share an ID
            // belongs to.
            dto.setShareUrl(baseUrl + "/dora/chat/library/fileshare/" + dto.getShareId());
            return Response.ok(dto);
        }, "create resource library file share failed");
    }

    /**
     * 更新资源库文件分享访问范围。
     *
     * @param request 更新请求
     * @param httpReq HTTP请求
     * @return 分享详情
     */
    @PostMapping("/library/file/config")
    public Response updateLibraryFileShareConfig(@RequestBody UpdateLibraryFileShareConfigRequest request,
                                                HttpServletRequest httpReq) {
        // Same shape as the artifact config update: a shareId that is blank after trimming is
        // rejected, then shareId, visibility and the caller's authority go to the library-file
        // share service.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            if (request == null) {
                return Response.error("", "request body cannot be empty");
            }
            if (request.getShareId() == null || request.getShareId().trim().isEmpty()) {
                return Response.error("", "shareId cannot be empty");
            }
            FineLoggerFactory.getLogger().info(
                    "[AgentShare] Update resource library file share config, shareId={}",
                    request.getShareId());
            ArtifactShareDTO dto;
            try {
                dto = libraryFileShareService.updateLibraryFileShareConfig(request.getShareId(),
                        request.getVisibility(),
                        userAuthority);
            } catch (SharePublicDisabledException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Update resource library file share config failed, public share disabled, shareId={}",
                        request.getShareId(),
                        e);
                return Response.error("81216007", "public share disabled");
            }
            String baseUrl = buildBaseUrl(httpReq);
            dto.setShareUrl(baseUrl + "/dora/chat/library/fileshare/" + dto.getShareId());
            return Response.ok(dto);
        }, "update resource library file share config failed");
    }

    /**
     * 查询资源库文件分享详情。
     *
     * @param shareId 分享ID
     * @param httpReq HTTP请求
     * @param response HTTP响应
     * @return 分享详情
     */
    @GetMapping("/library/file/detail")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response getLibraryFileShareDetail(@RequestParam String shareId,
                                              HttpServletRequest httpReq,
                                              HttpServletResponse response) {
        // Only the visitor classification is passed here; unlike the snapshot reads, no separate
        // UserAuthority is resolved.
        return aiExceptionHandler.handleException(() -> {
            FineLoggerFactory.getLogger().info(
                    "[AgentShare] Get resource library file share detail, shareId={}",
                    shareId);
            try {
                ResourceLibraryFileShareDetailDTO detailDTO = libraryFileShareService.getLibraryFileShareDetail(shareId,
                        resolveShareVisitor(httpReq));
                return Response.ok(detailDTO);
            } catch (ShareLoginRequiredException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get resource library file share detail failed, login required, shareId={}",
                        shareId,
                        e);
                writeUnauthorized(response);
                return Response.error("", "login required");
            } catch (SharePermissionDeniedException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get resource library file share detail failed, permission denied, shareId={}",
                        shareId,
                        e);
                writeForbidden(response);
                return Response.error("81216006", "permission denied");
            }
        }, "get resource library file share detail failed");
    }

    /**
     * 预览资源库文件分享。文本文件返回文本内容，非文本文件以预览流写出。
     *
     * @param shareId 分享ID
     * @param format 预览格式，可为空
     * @param page 分页页码，可为空
     * @param httpReq HTTP请求
     * @param response HTTP响应
     * @return 文本预览返回文件内容，非文本预览返回null（流已写出）
     */
    @GetMapping("/library/file/preview")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response previewLibraryFileShare(@RequestParam("shareId") String shareId,
                                            @RequestParam(value = "format", required = false) String format,
                                            @RequestParam(value = "page", required = false) Integer page,
                                            HttpServletRequest httpReq,
                                            HttpServletResponse response) {
        return aiExceptionHandler.handleException(() -> {
            try {
                // getVisibleLibraryFile either resolves the share for this visitor or throws a
                // login or permission exception. Only the fileId of the returned file is used
                // afterwards, to address the persisted copy.
                ResourceLibraryFileDTO fileDTO = libraryFileShareService.getVisibleLibraryFile(shareId,
                        resolveShareVisitor(httpReq));
                // A preview mode of exactly "text" returns the persisted text as a JSON Response.
                // A null preview, or any other mode including "TEXT", falls through to the
                // streamed preview. The equals check is null-safe, so a null mode does not fail.
                if (fileDTO.getPreview() != null && StringUtils.equals(fileDTO.getPreview().getMode(), "text")) {
                    ResourceLibraryFileContentDTO contentDTO = resourceLibraryService
                            .getPersistedTextPreview(fileDTO.getFileId());
                    return Response.ok(contentDTO);
                }
                // format and page matter only on this streaming path and are ignored for text.
                // Null is returned because streamPersistedPreview has already written into
                // response.
                resourceLibraryService.streamPersistedPreview(fileDTO.getFileId(), format, page, response);
                return null;
            } catch (ShareLoginRequiredException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Preview resource library file share failed, login required, shareId={}",
                        shareId,
                        e);
                writeUnauthorized(response);
                return Response.error("", "login required");
            } catch (SharePermissionDeniedException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Preview resource library file share failed, permission denied, shareId={}",
                        shareId,
                        e);
                writeForbidden(response);
                return Response.error("81216006", "permission denied");
            }
        }, "preview resource library file share failed");
    }

    /**
     * 下载资源库已持久化文件分享。
     *
     * @param shareId 分享ID
     * @param httpReq HTTP请求
     * @param response HTTP响应
     * @return 响应对象，成功下载返回null（流已写出）
     */
    @GetMapping("/library/file/download")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response downloadLibraryFileShare(@RequestParam("shareId") String shareId,
                                            HttpServletRequest httpReq,
                                            HttpServletResponse response) {
        // Passes the same visibility gate as preview, then streams the persisted file with no
        // format or page options and returns null once it is written.
        return aiExceptionHandler.handleException(() -> {
            try {
                ResourceLibraryFileDTO fileDTO = libraryFileShareService.getVisibleLibraryFile(shareId,
                        resolveShareVisitor(httpReq));
                resourceLibraryService.streamPersistedDownload(fileDTO.getFileId(), response);
                return null;
            } catch (ShareLoginRequiredException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Download resource library file share failed, login required, shareId={}",
                        shareId,
                        e);
                writeUnauthorized(response);
                return Response.error("", "login required");
            } catch (SharePermissionDeniedException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Download resource library file share failed, permission denied, shareId={}",
                        shareId,
                        e);
                writeForbidden(response);
                return Response.error("81216006", "permission denied");
            }
        }, "download resource library file share failed");
    }

    // ==================== 列表快照分享 ====================

    /**
     * 创建快照分享链接
     *
     * @param request HTTP请求体，包含分享参数
     * @param httpReq HTTP请求
     * @return 响应对象，包含分享详情
     */
    @PostMapping("/snapshot")
    public Response createShareSnapshot(@RequestBody CreateShareSnapshotRequest request,
                                        HttpServletRequest httpReq) {
        // Two modes are chosen by selectionScope. With "all", the items list is ignored and may be
        // null, and one request-level includeThinking flag applies to the whole session through
        // createAllShareSnapshot. Otherwise each listed item carries its own queryId and
        // includeThinking flag.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            if (request == null) {
                return Response.error("", "request body cannot be empty");
            }
            boolean allSelectionScope = SHARE_SELECTION_SCOPE_ALL.equals(request.getSelectionScope());
            // Example: selectionScope null with items [] returns "share items cannot be empty",
            // and so do null items. selectionScope "all" with items [] or null proceeds.
            if (!allSelectionScope && (request.getItems() == null || request.getItems().isEmpty())) {
                return Response.error("", "share items cannot be empty");
            }
            FineLoggerFactory.getLogger().info(
                    "[AgentShare] Create share snapshot, agentId={}, sessionId={}",
                    request.getAgentId(),
                    request.getSessionId());
            // The list is built only in item mode; in "all" mode it stays null and is never passed
            // on. Each request item becomes a ShareSnapshotItem that copies just queryId and
            // includeThinking. Order is kept, and duplicate queryIds are not removed.
            List<ShareSnapshotItem> items = allSelectionScope ? null : request.getItems().stream().map(r -> {
                ShareSnapshotItem item = new ShareSnapshotItem();
                item.setQueryId(r.getQueryId());
                item.setIncludeThinking(r.isIncludeThinking());
                return item;
            }).collect(Collectors.toList());
            ShareSnapshotDTO dto;
            try {
                // visibility, replayEnabled and the caller's authority are forwarded in both
                // modes. Only the selection arguments differ between the two service methods.
                if (allSelectionScope) {
                    dto = shareSnapshotService.createAllShareSnapshot(request.getAgentId(),
                            request.getSessionId(),
                            request.isIncludeThinking(),
                            request.getVisibility(),
                            request.isReplayEnabled(),
                            userAuthority);
                } else {
                    dto = shareSnapshotService.createShareSnapshot(request.getAgentId(),
                            request.getSessionId(),
                            items,
                            request.getVisibility(),
                            request.isReplayEnabled(),
                            userAuthority);
                }
            } catch (SharePublicDisabledException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Create share snapshot failed, public share disabled, sessionId={}",
                        request.getSessionId(),
                        e);
                return Response.error("81216007", "public share disabled");
            }
            String baseUrl = buildBaseUrl(httpReq);
            // Snapshot shares use /dora/chat/share/ as their page path, distinct from both
            // file-share paths.
            dto.setShareUrl(baseUrl + "/dora/chat/share/" + dto.getShareId());
            return Response.ok(dto);
        }, "create share snapshot failed");
    }

    /**
     * 更新快照分享可见性和回放配置
     *
     * @param request HTTP请求体，包含更新参数
     * @param httpReq HTTP请求
     * @return 响应对象，包含分享详情
     */
    @PostMapping("/snapshot/config")
    public Response updateShareSnapshotConfig(@RequestBody UpdateShareSnapshotConfigRequest request,
                                              HttpServletRequest httpReq) {
        // Besides visibility, a snapshot config update also carries replayEnabled. Both are
        // forwarded after the same blank-shareId check used by the other config endpoints.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            if (request == null) {
                return Response.error("", "request body cannot be empty");
            }
            if (request.getShareId() == null || request.getShareId().trim().isEmpty()) {
                return Response.error("", "shareId cannot be empty");
            }
            FineLoggerFactory.getLogger().info(
                    "[AgentShare] Update share snapshot config, shareId={}",
                    request.getShareId());
            ShareSnapshotDTO dto;
            try {
                dto = shareSnapshotService.updateShareSnapshotConfig(request.getShareId(),
                        request.getVisibility(),
                        request.isReplayEnabled(),
                        userAuthority);
            } catch (SharePublicDisabledException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Update share snapshot config failed, public share disabled, shareId={}",
                        request.getShareId(),
                        e);
                return Response.error("81216007", "public share disabled");
            }
            String baseUrl = buildBaseUrl(httpReq);
            dto.setShareUrl(baseUrl + "/dora/chat/share/" + dto.getShareId());
            return Response.ok(dto);
        }, "update share snapshot config failed");
    }

    /**
     * 查询快照分享详情
     *
     * @param shareId 分享ID
     * @param httpReq HTTP请求
     * @param response HTTP响应
     * @return 响应对象，包含分享详情
     */
    @GetMapping("/snapshot/detail")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response getShareSnapshotDetail(@RequestParam String shareId,
                                           HttpServletRequest httpReq,
                                           HttpServletResponse response) {
        return aiExceptionHandler.handleException(() -> {
            FineLoggerFactory.getLogger().info(
                    "[AgentShare] Get share snapshot detail, shareId={}",
                    shareId);
            try {
                // Snapshot reads pass two views of the caller: the visitor classification and a
                // separate UserAuthority, which is null for anonymous callers or when it cannot be
                // built. Each helper resolves the login name on its own, so one request reads the
                // login source more than once.
                return Response.ok(shareSnapshotService.getShareSnapshotDetail(shareId,
                        resolveShareVisitor(httpReq),
                        resolveUserAuthority(httpReq)));
            } catch (ShareLoginRequiredException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get share snapshot detail failed, login required, shareId={}",
                        shareId,
                        e);
                writeUnauthorized(response);
                return Response.error("", "login required");
            } catch (SharePermissionDeniedException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get share snapshot detail failed, permission denied, shareId={}",
                        shareId,
                        e);
                writeForbidden(response);
                return Response.error("81216006", "permission denied");
            }
        }, "get share snapshot detail failed");
    }

    /**
     * 查询快照分享用户上传文件列表
     *
     * @param shareId 分享ID
     * @param httpReq HTTP请求
     * @param response HTTP响应
     * @return 响应对象，包含用户上传文件列表
     */
    @GetMapping("/snapshot/upload/list")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response getShareUploadedFileList(@RequestParam String shareId,
                                             HttpServletRequest httpReq,
                                             HttpServletResponse response) {
        return aiExceptionHandler.handleException(() -> {
            FineLoggerFactory.getLogger().info(
                    "[AgentShare] Get share uploaded file list, shareId={}",
                    shareId);
            try {
                // This is the only endpoint that also passes a locale, and it falls back to zh_CN.
                // For a logged-in caller, the three helpers together make three login lookups and
                // three constructUserByUserName calls.
                UploadFileListDTO uploadFileList = shareSnapshotService.getShareUploadedFileList(shareId,
                        resolveShareVisitor(httpReq),
                        resolveUserAuthority(httpReq),
                        resolveShareLocale(httpReq));
                return Response.ok(uploadFileList);
            } catch (ShareLoginRequiredException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get share uploaded file list failed, login required, shareId={}",
                        shareId,
                        e);
                writeUnauthorized(response);
                return Response.error("", "login required");
            } catch (SharePermissionDeniedException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get share uploaded file list failed, permission denied, shareId={}",
                        shareId,
                        e);
                writeForbidden(response);
                return Response.error("81216006", "permission denied");
            }
        }, "get share uploaded file list failed");
    }

    /**
     * 查询快照分享数据源详情
     *
     * @param shareId 分享ID
     * @param httpReq HTTP请求
     * @param response HTTP响应
     * @return 响应对象，包含数据源信息
     */
    @GetMapping("/snapshot/datasources")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response getShareDatasourceDetails(@RequestParam String shareId,
                                              HttpServletRequest httpReq,
                                              HttpServletResponse response) {
        return aiExceptionHandler.handleException(() -> {
            FineLoggerFactory.getLogger().info(
                    "[AgentShare] Get share datasource details, shareId={}",
                    shareId);
            try {
                // Uses the same visitor-plus-authority pair as the snapshot detail; only the
                // service method and the log text differ.
                return Response.ok(shareSnapshotService.getShareDatasourceDetails(shareId,
                        resolveShareVisitor(httpReq),
                        resolveUserAuthority(httpReq)));
            } catch (ShareLoginRequiredException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get share datasource details failed, login required, shareId={}",
                        shareId,
                        e);
                writeUnauthorized(response);
                return Response.error("", "login required");
            } catch (SharePermissionDeniedException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get share datasource details failed, permission denied, shareId={}",
                        shareId,
                        e);
                writeForbidden(response);
                return Response.error("81216006", "permission denied");
            }
        }, "get share datasource details failed");
    }

    /**
     * 查询快照分享会话资源信息
     *
     * @param shareId 分享ID
     * @param httpReq HTTP请求
     * @param response HTTP响应
     * @return 响应对象，包含会话资源信息
     */
    @GetMapping("/snapshot/session/resources")
    @DoraPermission(required = false)
    @LoginStatusChecker(required = false)
    public Response getShareSessionResources(@RequestParam String shareId,
                                             HttpServletRequest httpReq,
                                             HttpServletResponse response) {
        return aiExceptionHandler.handleException(() -> {
            FineLoggerFactory.getLogger().info(
                    "[AgentShare] Get share session resources, shareId={}",
                    shareId);
            try {
                // Same pattern again: the visitor and the possibly-null UserAuthority go to the
                // service, and the two share exceptions map to 401 and 403.
                return Response.ok(shareSnapshotService.getShareSessionResources(shareId,
                        resolveShareVisitor(httpReq),
                        resolveUserAuthority(httpReq)));
            } catch (ShareLoginRequiredException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get share session resources failed, login required, shareId={}",
                        shareId,
                        e);
                writeUnauthorized(response);
                return Response.error("", "login required");
            } catch (SharePermissionDeniedException e) {
                FineLoggerFactory.getLogger().error(
                        "[AgentShare] Get share session resources failed, permission denied, shareId={}",
                        shareId,
                        e);
                writeForbidden(response);
                return Response.error("81216006", "permission denied");
            }
        }, "get share session resources failed");
    }

    // ==================== 报告分享 ====================

    /**
     * 创建报告分享快照
     *
     * @param request HTTP请求体，包含分享参数
     * @param httpReq HTTP请求
     * @return 响应对象，包含分享详情
     */
    @PostMapping("/report/snapshot")
    @Deprecated
    public Response createReportShareSnapshot(@RequestBody CreateReportShareSnapshotRequest request,
                                              HttpServletRequest httpReq) {
        // Unlike the other endpoints, this one is not wrapped in handleException and catches
        // nothing, so any exception from the service leaves the method directly. It keeps the
        // class-level @DoraPermission without overriding required.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        FineLoggerFactory.getLogger().info(
                "[AgentShare] Create report share snapshot, sessionId={}, queryId={}",
                request.getSessionId(),
                request.getQueryId());
        // Only agentId, sessionId and a single queryId reach the service. This path has no
        // visibility, replay or thinking option.
        ShareSnapshotDTO dto = shareSnapshotService.createReportShareSnapshot(request.getAgentId(),
                request.getSessionId(),
                request.getQueryId(),
                userAuthority);
        String baseUrl = buildBaseUrl(httpReq);
        // Report shares use /dora/chat/reportshare/ as their page path.
        dto.setShareUrl(baseUrl + "/dora/chat/reportshare/" + dto.getShareId());
        return Response.ok(dto);
    }

    /**
     * 查询报告分享详情
     *
     * @param shareId 分享ID
     * @return 响应对象，包含报告分享详情
     */
    @Deprecated
    @GetMapping("/report/snapshot/detail")
    public Response getReportShareSnapshotDetail(@RequestParam String shareId) {
        // Takes only shareId; no visitor classification or user is passed to the service. It keeps
        // the class-level @DoraPermission because it does not set required = false, and it also
        // runs outside handleException.
        FineLoggerFactory.getLogger().info(
                "[AgentShare] Get report share snapshot detail, shareId={}",
                shareId);
        return Response.ok(shareSnapshotService.getReportShareSnapshotDetail(shareId));
    }

    /**
     * 写出 401 登录失效状态
     *
     * @param response HTTP响应
     */
    private void writeUnauthorized(HttpServletResponse response) {
        // Only the status code is set here. The body is the Response that the calling endpoint
        // returns next.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /**
     * 写出 403 权限不足状态
     *
     * @param response HTTP响应
     */
    private void writeForbidden(HttpServletResponse response) {
        // Used for SharePermissionDeniedException only; login failures go to writeUnauthorized, so
        // a client can tell the two apart by status alone.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    }

    /**
     * 解析当前登录用户权限上下文
     *
     * @param request HTTP请求
     * @return 当前登录用户权限；未登录时返回 null
     */
    private UserAuthority resolveUserAuthority(HttpServletRequest request) {
        // Returns null in two cases that callers cannot tell apart: no logged-in user name, or a
        // logged failure while building the authority. Only a null name counts as anonymous here,
        // so an empty name is still passed to constructUserByUserName, whereas resolveShareLocale
        // tests for blank.
        String userName = resolveLoggedInUserName(request);
        if (userName == null) {
            return null;
        }
        try {
            return UserAuthorityUtil.constructUserByUserName(userName);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AgentShare] Resolve user authority failed, userName={}", userName, e);
            return null;
        }
    }

    /**
     * 解析分享页语言。优先使用用户语言配置，未登录、未解析到或解析失败时回退为简体中文。
     *
     * @param request HTTP请求
     * @return 分享页语言
     */
    private Locale resolveShareLocale(HttpServletRequest request) {
        // Falls back to Locale.CHINA (zh_CN) in three cases: a blank or missing user name, a null
        // locale from the language service, or any exception while building the user or resolving
        // the locale. The request is passed to resolveLocale together with the user.
        String userName = resolveLoggedInUserName(request);
        if (StringUtils.isBlank(userName)) {
            return Locale.CHINA;
        }
        try {
            UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserName(userName);
            Locale locale = languageService.resolveLocale(userAuthority, request);
            return locale == null ? Locale.CHINA : locale;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AgentShare] Resolve share locale failed, userName={}", userName, e);
            return Locale.CHINA;
        }
    }

    /**
     * 构建分享链接基础URL
     *
     * @param request HTTP请求
     * @return 基础URL，例如：http://host:port/webroot/dora
     */
    private String buildBaseUrl(HttpServletRequest request) {
        String scheme = request.getScheme();
        String host = request.getServerName();
        int port = request.getServerPort();
        // A null context path or URI is treated as empty, so the string operations below never see
        // null.
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        String requestUri = request.getRequestURI() == null ? "" : request.getRequestURI();
        // If the URI does not start with the context path, the whole URI is searched instead. An
        // empty context path always matches and leaves the URI unchanged.
        String pathAfterContext = requestUri.startsWith(contextPath)
                ? requestUri.substring(contextPath.length())
                : requestUri;
        int agentIndex = pathAfterContext.indexOf("/ai/agent");
        // The prefix is kept only when "/ai/agent" occurs after position 0. When the path begins
        // with it (index 0) or it is absent (-1), no prefix is added and the result ends at the
        // context path. Only the first occurrence counts.
        String prefixPath = agentIndex > 0 ? pathAfterContext.substring(0, agentIndex) : "";
        return scheme + "://" + host + ":" + port + contextPath + prefixPath;
    }

    /**
     * 解析当前登录用户是否具备智能体使用权限
     *
     * @param request HTTP请求
     * @return 匿名、已登录或已授权可用
     */
    private ShareVisitor resolveShareVisitor(HttpServletRequest request) {
        // There are three outcomes. A null user name gives ANONYMOUS. A user holding
        // AGENT_USE_READ under the AND strategy gives AGENT_AUTHORIZED. Any other user gives
        // LOGGED_IN.
        String userName = resolveLoggedInUserName(request);
        if (userName == null) {
            return ShareVisitor.ANONYMOUS;
        }
        try {
            UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserName(userName);
            // The authorization service is looked up on each call rather than held in a field like
            // the other services.
            DoraAuthorizationService authorizationService =
                    ConversationContext.getBean(DoraAuthorizationService.class);
            boolean authorized = authorizationService.hasPermission(userAuthority,
                    new DoraPermissionCode[]{DoraPermissionCode.AGENT_USE_READ},
                    DoraPermissionStrategy.AND);
            return authorized
                    ? ShareVisitor.AGENT_AUTHORIZED
                    : ShareVisitor.LOGGED_IN;
        } catch (Exception e) {
            // Any failure while building the user or checking permission downgrades the caller to
            // LOGGED_IN, not ANONYMOUS, because a user name was already found. A failure never
            // yields AGENT_AUTHORIZED.
            FineLoggerFactory.getLogger().error("Resolve share visitor permission failed, userName={}", userName, e);
            return ShareVisitor.LOGGED_IN;
        }
    }

    /**
     * 解析当前登录用户名，先从 Cookie 解析，失败后再从请求解析
     *
     * @param request HTTP请求
     * @return 登录用户名；未登录时返回 null
     */
    private String resolveLoggedInUserName(HttpServletRequest request) {
        // The login service is fetched from DecisionServiceManager on every call and cast to
        // DecisionLoginServiceProvider.
        DecisionLoginServiceProvider loginService =
                (DecisionLoginServiceProvider) DecisionServiceManager.getInstance()
                        .getService(DecisionLoginServiceProvider.class);
        try {
            // The cookie lookup comes first, and the request lookup is tried only if it throws. If
            // the cookie lookup returns null without throwing, that null is returned as is and the
            // second source is not consulted.
            return loginService.getUserNameFromRequestCookie(request);
        } catch (Exception cookieEx) {
            FineLoggerFactory.getLogger().error(
                    "Resolve login user from cookie failed, requestUri={}",
                    request.getRequestURI(),
                    cookieEx);
            try {
                // If this also throws, the method returns null, which every caller treats as not
                // logged in. Both failures are logged at error level with the request URI.
                return loginService.getUserNameFromRequest(request);
            } catch (Exception headerEx) {
                FineLoggerFactory.getLogger().error(
                        "Resolve login user from request failed, requestUri={}",
                        request.getRequestURI(),
                        headerEx);
                return null;
            }
        }
    }

}
