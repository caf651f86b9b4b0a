/*
 * Exposes the resource library file endpoints: create, list, recent files, per-file and per-agent
 * chat sessions, details, rename, delete, preview of a file or its chat working copy, saving the
 * working copy, thumbnails and downloads. Each endpoint builds the caller's UserAuthority from the
 * request and passes it to ResourceLibraryService, which does the actual work. The UserAuthority
 * is built before entering handleException, so an exception from constructUser is not handled by
 * it. Both preview endpoints look up the file first, then either return text inside a Response or
 * stream the content into the HttpServletResponse. The thumbnail and download endpoints stream
 * directly and do not use the exception handler at all. Only the preview, thumbnail and download
 * methods declare a cookie-based LoginStatusChecker; the class itself declares none.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFileDTO;
import com.solberix.plugin.dora.agent.service.library.ResourceLibraryService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.controller.request.library.ResourceLibraryCreateFileRequest;
import com.solberix.plugin.dora.controller.request.library.ResourceLibraryRenameFileRequest;
import com.solberix.plugin.dora.controller.request.library.ResourceLibraryWorkingCopySaveRequest;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 资源库文件管理与预览接口。
 */
@RestController
@RequestMapping("/ai/agent/library")
@DoraPermission
public class ResourceLibraryController {
    /**
     * Both beans are resolved from ConversationContext when the controller instance is constructed
     * and are shared by every request.
     */
    private final ResourceLibraryService resourceLibraryService =
            ConversationContext.getBean(ResourceLibraryService.class);
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);

    /**
     * 创建资源库文件条目。
     */
    @PostMapping("/files")
    public Response createFile(@RequestBody ResourceLibraryCreateFileRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        return aiExceptionHandler.handleException(() -> {
            // A missing body is turned into an IllegalArgumentException inside the handler's
            // lambda, so it is reported through handleException with the message below, not as a
            // NullPointerException from toDTO.
            if (request == null) {
                throw new IllegalArgumentException("request body cannot be empty");
            }
            return Response.ok(resourceLibraryService.createFile(request.toDTO(), userAuthority));
        }, "create resource library file failed");
    }

    /**
     * 查询资源库文件列表。
     */
    @GetMapping("/files")
    public Response queryFiles(@RequestParam(value = "keyword", required = false) String keyword,
                               @RequestParam(value = "type", required = false) String type,
                               @RequestParam(value = "page", required = false) Integer page,
                               @RequestParam(value = "pageSize", required = false) Integer pageSize,
                               HttpServletRequest httpReq) {
        // Every filter and paging parameter is optional and is forwarded as-is, so any of them may
        // reach the service as null.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        return aiExceptionHandler.handleException(() -> Response.ok(
                resourceLibraryService.queryFiles(keyword, type, page, pageSize, userAuthority)), "query resource library files failed");
    }

    /**
     * 查询最近的资源文件。
     */
    @GetMapping("/files/recent")
    public Response listRecentFiles(@RequestParam(value = "limit", required = false) Integer limit,
                                    HttpServletRequest httpReq) {
        // A missing limit is forwarded as null; any default count is left to the service.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        return aiExceptionHandler.handleException(() -> Response.ok(
                resourceLibraryService.listRecentFiles(limit, userAuthority)), "list recent resource library files failed");
    }

    /**
     * 查询文件聊天会话列表。
     */
    @GetMapping("/files/{fileId}/chat/sessions")
    public Response listFileChatSessions(@PathVariable String fileId, HttpServletRequest httpReq) {
        // The sessions are listed for this file and this caller's UserAuthority.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        return aiExceptionHandler.handleException(() -> Response.ok(
                resourceLibraryService.listFileChatSessions(fileId, userAuthority)), "list resource library file chat sessions failed");
    }

    /**
     * 查询指定资源 Agent 下的资源库会话列表。
     */
    @GetMapping("/sessions")
    public Response listLibrarySessions(@RequestParam("agentId") String agentId, HttpServletRequest httpReq) {
        // agentId is a required request parameter, so Spring rejects a request that lacks it
        // before this method runs.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        return aiExceptionHandler.handleException(() -> Response.ok(
                resourceLibraryService.listLibrarySessions(agentId, userAuthority)), "list resource library sessions failed");
    }

    /**
     * 查询文件详情。
     */
    @GetMapping("/files/{fileId}")
    public Response getFile(@PathVariable String fileId, HttpServletRequest httpReq) {
        // The file details returned here are also what the preview endpoints use to choose between
        // text and streamed output.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        return aiExceptionHandler.handleException(() -> Response.ok(resourceLibraryService.getFile(fileId, userAuthority)),
                "get resource library file failed");
    }

    /**
     * 修改资源库文件名。
     */
    @PostMapping("/files/{fileId}/rename")
    public Response renameFile(@PathVariable String fileId,
                               @RequestBody ResourceLibraryRenameFileRequest request,
                               HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        return aiExceptionHandler.handleException(() -> {
            // A missing body is rejected the same way as in createFile; only the name field of the
            // body is used.
            if (request == null) {
                throw new IllegalArgumentException("request body cannot be empty");
            }
            return Response.ok(resourceLibraryService.renameFile(fileId, request.getName(), userAuthority));
        }, "rename resource library file failed");
    }

    /**
     * 删除资源库文件。
     */
    @PostMapping("/files/{fileId}/delete")
    public Response removeFile(@PathVariable String fileId, HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        return aiExceptionHandler.handleException(() -> {
            // The endpoint returns a plain success response with no payload once removeFile
            // returns without throwing.
            resourceLibraryService.removeFile(fileId, userAuthority);
            return Response.success();
        }, "remove resource library file failed");
    }

    /**
     * 预览文件：文本模式返回文本内容，其余流式返回。
     */
    @GetMapping("/files/{fileId}/preview")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public Response previewFile(@PathVariable String fileId,
                                @RequestParam(value = "format", required = false) String format,
                                @RequestParam(value = "page", required = false) Integer page,
                                HttpServletRequest httpReq, HttpServletResponse response) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        return aiExceptionHandler.handleException(() -> {
            // The file is fetched first because its preview mode decides how the content is
            // delivered; getFile is called without a null check, so its result is assumed to be
            // non-null.
            ResourceLibraryFileDTO fileDTO = resourceLibraryService.getFile(fileId, userAuthority);
            // Text delivery is chosen only when the preview exists and its mode is exactly "text",
            // compared case-sensitively; a null preview or a mode such as "TEXT" or "pdf" takes
            // the streaming branch.
            if (fileDTO.getPreview() != null && "text".equals(fileDTO.getPreview().getMode())) {
                // In text mode the format and page parameters are not used; the text comes back
                // wrapped in a normal JSON Response.
                return Response.ok(resourceLibraryService.getTextPreview(fileId, userAuthority));
            }
            // Every other mode writes the content straight into the servlet response; format and
            // page are forwarded, and either may be null.
            resourceLibraryService.streamPreview(fileId, format, page, response, userAuthority);
            // Null is returned because the content has already been written to the servlet
            // response, so there is no Response body to send.
            return null;
        }, "preview resource library file failed");
    }

    /**
     * 预览文件聊天工作副本。
     */
    @GetMapping("/files/{fileId}/working/copy/preview")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public Response previewFileChatWorkingCopy(@PathVariable String fileId,
                                               @RequestParam("sessionId") String sessionId,
                                               @RequestParam(value = "format", required = false) String format,
                                               @RequestParam(value = "page", required = false) Integer page,
                                               HttpServletRequest httpReq, HttpServletResponse response) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        return aiExceptionHandler.handleException(() -> {
            // The delivery mode is decided from the library file's own preview info, not from the
            // working copy; the sessionId only selects which working copy is read.
            ResourceLibraryFileDTO fileDTO = resourceLibraryService.getFile(fileId, userAuthority);
            if (fileDTO.getPreview() != null && "text".equals(fileDTO.getPreview().getMode())) {
                // Text mode returns the working copy's text for this session as JSON; the format
                // and page parameters are not used here.
                return Response.ok(resourceLibraryService.getWorkingCopyTextPreview(fileId, sessionId, userAuthority));
            }
            // Other modes stream the working copy of this session into the servlet response, and
            // null is returned below for the same reason as in previewFile.
            resourceLibraryService.streamWorkingCopyPreview(fileId, sessionId, format, page, response, userAuthority);
            return null;
        }, "preview resource library working copy failed");
    }

    /**
     * 保存文件聊天可编辑副本。
     */
    @PostMapping("/files/{fileId}/working/copy/save")
    public Response saveFileChatWorkingCopy(@PathVariable String fileId,
                                            @RequestBody ResourceLibraryWorkingCopySaveRequest request,
                                            HttpServletRequest httpReq) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        return aiExceptionHandler.handleException(() -> {
            // A missing body is rejected before toDTO is called; otherwise the converted body is
            // saved as the working copy for this file.
            if (request == null) {
                throw new IllegalArgumentException("request body cannot be empty");
            }
            resourceLibraryService.saveFileChatWorkingCopy(fileId, request.toDTO(), userAuthority);
            return Response.success();
        }, "save resource library file chat working copy failed");
    }

    /**
     * 获取文件缩略图。
     */
    @GetMapping("/files/{fileId}/thumbnail")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public void thumbnailFile(@PathVariable String fileId, HttpServletRequest httpReq, HttpServletResponse response) {
        // No exception handler wraps this void method, so any exception from building the user or
        // from streaming propagates to the framework.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        resourceLibraryService.streamThumbnail(fileId, response, userAuthority);
    }

    /**
     * 下载文件。
     */
    @GetMapping("/files/{fileId}/download")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public void downloadFile(@PathVariable String fileId, HttpServletRequest httpReq, HttpServletResponse response) {
        // Like the thumbnail endpoint, the file is written directly to the servlet response and
        // any exception propagates uncaught.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
        resourceLibraryService.streamDownload(fileId, response, userAuthority);
    }
}
