/*
 * Exposes REST endpoints under /dora/config/knowledge/hub for managing knowledge spaces, the
 * business rules inside a space, and the files attached to a space, each handing its work to
 * KnowledgeHubService. All endpoints except the file download pass their work as a lambda,
 * together with an error label, to ExceptionHandler.handleException and return whatever Response
 * it produces. The class-level annotation demands knowledge read permission, and mutating
 * endpoints add create, edit or delete permission. Endpoints that produce or store user-facing
 * text first resolve a Locale from the current user and request.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.dto.BusinessRuleDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubFileDownloadDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubSpaceDTO;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubService;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.controller.request.knowledge.KnowledgeHubFileUploadRequest;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@RequestMapping("/dora/config/knowledge/hub")
@DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_READ)
public class KnowledgeHubController {

    /**
     * The service beans are fetched from ConversationContext when the controller is constructed,
     * so the context must be able to supply them at that point; each instance then keeps these
     * references.
     */
    private final KnowledgeHubService knowledgeHubService = ConversationContext.getBean(KnowledgeHubService.class);

    private final UserLanguageConfigService languageService =
            ConversationContext.getBean(UserLanguageConfigService.class);

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);



    /**
     * 查询所有知识空间
     */
    @GetMapping("/spaces")
    public Response getSpaces() {
        // The service's space list becomes the payload of a successful Response; any exception
        // from the service surfaces inside the handler lambda rather than in this method.
        return aiExceptionHandler.handleException(
                () -> Response.ok(knowledgeHubService.getSpaceDTOs()),
                "get knowledge hub spaces error");
    }

    /**
     * 查询指定知识空间详情
     */
    @GetMapping("/spaces/{spaceId}")
    public Response getSpace(@PathVariable String spaceId) {
        return aiExceptionHandler.handleException(() -> Response.ok(knowledgeHubService.getSpaceDetail(spaceId)),
                "get knowledge hub space detail error");
    }

    /**
     * 查询知识空间Token信息
     */
    @GetMapping("/spaces/{spaceId}/tokens")
    public Response getTokenSummary(@PathVariable String spaceId) {
        return aiExceptionHandler.handleException(() -> Response.ok(knowledgeHubService.getTokenSummary(spaceId)),
                "get knowledge hub token summary error");
    }

    /**
     * 创建知识空间
     */
    @PostMapping("/spaces/create")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_CREATE)
    public Response createSpace(@RequestBody KnowledgeHubSpaceDTO request) {
        return aiExceptionHandler.handleException(() -> Response.ok(knowledgeHubService.createSpace(request)),
                "create knowledge hub space error");
    }

    /**
     * 更新知识空间
     */
    @PostMapping("/spaces/update")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_EDIT)
    public Response updateSpace(@RequestBody KnowledgeHubSpaceDTO request) {
        return aiExceptionHandler.handleException(() -> Response.ok(knowledgeHubService.updateSpace(request)),
                "update knowledge hub space error");
    }

    /**
     * 删除知识空间
     */
    @PostMapping("/spaces/{id}/delete")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_DELETE)
    public Response deleteSpace(@PathVariable String id) {
        // removeSpace yields no value, so the lambda returns a payload-free success Response once
        // the removal call completes without throwing.
        return aiExceptionHandler.handleException(() -> {
            knowledgeHubService.removeSpace(id);
            return Response.success();
        }, "delete knowledge hub space error");
    }

    /**
     * 获取指定知识空间的知识规则
     */
    @GetMapping("/spaces/{spaceId}/rules")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_READ)
    public Response getRules(@PathVariable String spaceId) {
        return aiExceptionHandler.handleException(() -> Response.ok(knowledgeHubService.getRuleDTOs(spaceId)),
                "get knowledge hub rules error");
    }

    /**
     * 创建指定知识空间的知识规则
     */
    @PostMapping("/spaces/{spaceId}/rules/create")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_CREATE)
    public Response createRule(
            @PathVariable String spaceId,
            @RequestBody BusinessRuleDTO dto,
            HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Locale resolution happens inside the lambda, so a failure while building the user or
            // resolving the language goes through the same error handler as the service call.
            Locale locale = resolveLocale(request);
            return Response.ok(knowledgeHubService.createRule(spaceId, dto, locale));
        }, "create knowledge hub rule error");
    }

    /**
     * 更新指定知识空间的知识规则
     */
    @PostMapping("/spaces/{spaceId}/rules/update")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_EDIT)
    public Response updateRule(
            @PathVariable String spaceId,
            @RequestBody BusinessRuleDTO dto,
            HttpServletRequest request) {
        // Same flow as createRule: the rule DTO and space id go to the service together with the
        // caller's Locale.
        return aiExceptionHandler.handleException(() -> {
            Locale locale = resolveLocale(request);
            return Response.ok(knowledgeHubService.updateRule(spaceId, dto, locale));
        }, "update knowledge hub rule error");
    }

    /**
     * 删除知识规则
     */
    @PostMapping("/rules/{ruleId}/delete")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_DELETE)
    public Response deleteRule(@PathVariable String ruleId) {
        // Rules are removed by rule id alone; the URL carries no space id for this operation.
        return aiExceptionHandler.handleException(() -> {
            knowledgeHubService.removeRule(ruleId);
            return Response.success();
        }, "delete knowledge hub rule error");
    }

    /**
     * 获取指定知识空间关联的文件集合
     */
    @GetMapping("/spaces/{spaceId}/files")
    public Response getFiles(@PathVariable String spaceId) {
        return aiExceptionHandler.handleException(() -> Response.ok(knowledgeHubService.getFileDTOs(spaceId)),
                "get knowledge hub files error");
    }

    /**
     * 获取指定知识空间的指定文件内容
     */
    @GetMapping("/spaces/{spaceId}/files/{fileId}/text")
    public Response getFileText(@PathVariable String spaceId, @PathVariable String fileId, HttpServletRequest request) {
        // resolveLocale runs lazily inside the supplier, only when the handler invokes it.
        return aiExceptionHandler.handleException(
                () -> Response.ok(knowledgeHubService.getFileText(spaceId, fileId, resolveLocale(request))),
                "get knowledge hub file text error");
    }

    /**
     * 下载知识空间文档
     */
    @GetMapping("/spaces/{spaceId}/files/{fileId}/download")
    public void downloadFile(@PathVariable("spaceId") String spaceId,
                             @PathVariable("fileId") String fileId,
                             HttpServletRequest request,
                             HttpServletResponse response) throws IOException {
        // Unlike the other endpoints, this one writes straight to the servlet response and is not
        // wrapped by the exception handler, so service failures and IOException propagate to the
        // framework. The user and Locale are built inline rather than through resolveLocale, with
        // the same result.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        Locale locale = languageService.resolveLocale(userAuthority, request);
        KnowledgeHubFileDownloadDTO file = knowledgeHubService.prepareFileDownload(spaceId, fileId, locale);
        // Content type, encoding and disposition headers are set before any body bytes are
        // written, because writing to the output stream can commit the response and later header
        // changes would be lost.
        response.setContentType(file.getContentType());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The extended filename parameter carries a UTF-8 percent-encoded name, so non-ASCII file
        // names reach the browser intact.
        response.setHeader("Content-Disposition",
                "attachment; filename*=UTF-8''" + encodeDownloadFileName(file.getFileName()));
        // The whole file is held as a byte array from the DTO and written in a single call.
        response.getOutputStream().write(file.getBytes());
    }

    /**
     * 创建知识空间文件关联
     */
    @PostMapping("/spaces/{spaceId}/files/create")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_CREATE)
    public Response createFiles(@PathVariable String spaceId, @RequestBody KnowledgeHubFileUploadRequest request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            // The user authority is built once and used both for locale resolution and as the
            // owner context passed to createFiles.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            Locale locale = languageService.resolveLocale(userAuthority, httpReq);
            // A missing request body becomes a null attachment id list handed to the service,
            // rather than an exception here.
            return Response.ok(knowledgeHubService.createFiles(
                    spaceId,
                    request == null ? null : request.getAttachmentIds(),
                    userAuthority,
                    locale
            ));
        }, "create knowledge hub files error");
    }

    /**
     * 删除指定知识空间管理的文件
     */
    @PostMapping("/spaces/{spaceId}/files/{fileId}/delete")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_DELETE)
    public Response deleteFile(@PathVariable String spaceId, @PathVariable String fileId) {
        return aiExceptionHandler.handleException(() -> {
            // Both ids go to the service, so the file is removed within the given space.
            knowledgeHubService.removeFile(spaceId, fileId);
            return Response.success();
        }, "delete knowledge hub file error");
    }

    /**
     * A null or empty name falls back to "knowledge-file"; otherwise the trimmed name is
     * URL-encoded as UTF-8. URLEncoder turns spaces into '+', which the header would show
     * literally, so each '+' is rewritten to %20: "Q1 report.pdf" becomes "Q1%20report.pdf". Any
     * encoding failure is logged and the default name is returned, so the header always gets a
     * value.
     */
    private String encodeDownloadFileName(String fileName) {
        String normalizedFileName = StringUtils.isEmpty(fileName) ? "knowledge-file" : fileName.trim();
        try {
            return URLEncoder.encode(normalizedFileName, StandardCharsets.UTF_8.name()).replaceAll("\\+", "%20");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Encode knowledge file name failed, fileName={}", normalizedFileName, e);
            return "knowledge-file";
        }
    }

    /**
     * Builds the caller's UserAuthority from the request and lets UserLanguageConfigService pick
     * the Locale from the user settings and the request.
     */
    private Locale resolveLocale(HttpServletRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return languageService.resolveLocale(userAuthority, request);
    }

}
