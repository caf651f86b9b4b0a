/*
 * Exposes REST endpoints for managing knowledge hub spaces, the business rules inside a space, and
 * the files attached to a space. Each handler builds a UserAuthority from the servlet request,
 * passes it with path or body values to KnowledgeHubService, and wraps the result in a Response.
 * Most handlers run their body as a lambda through aiExceptionHandler.handleException, with a
 * message naming the operation. Rule writes and file text, download and upload also resolve a
 * Locale through UserLanguageConfigService. The download endpoint is the one exception to this
 * pattern: it writes raw bytes straight to the servlet response.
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
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.plugin.dora.controller.request.knowledge.KnowledgeHubFileUploadRequest;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Every endpoint sits under the class-level KNOWLEDGE_MANAGE_READ code, while the mutating
 * endpoints also name a create, edit or delete code of their own.
 */
@RestController
@RequestMapping("/dora/config/knowledge/hub")
@DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_READ)
public class KnowledgeHubController {
    /**
     * These beans are looked up once, when the controller is constructed, so ConversationContext
     * must already be able to supply them by then; all requests share these three instances.
     */
    private final KnowledgeHubService knowledgeHubService = ConversationContext.getBean(KnowledgeHubService.class);
    private final UserLanguageConfigService languageService = ConversationContext.getBean(UserLanguageConfigService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    /**
     * A missing scope parameter defaults to "PUBLIC". The raw string is passed to the service as
     * is; unlike createSpace, it is not normalized through DoraResourceScope here.
     */
    @GetMapping("/spaces")
    public Response getSpaces(@RequestParam(value = "scope", required = false, defaultValue = "PUBLIC") String scope,
                              HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            return Response.ok(knowledgeHubService.getSpaceDTOsByScope(scope, userAuthority));
        }, "get knowledge hub spaces error");
    }

    /**
     * Returns the spaces the current user may use; no scope filter is applied.
     */
    @GetMapping("/spaces/available")
    public Response getAvailableSpaces(HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            return Response.ok(knowledgeHubService.getAvailableSpaceDTOs(userAuthority));
        }, "get available knowledge hub spaces error");
    }

    /**
     * Detail and token summary both look the space up by path id with the caller's authority, so
     * the service decides what this user may see.
     */
    @GetMapping("/spaces/{spaceId}")
    public Response getSpace(@PathVariable String spaceId, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            return Response.ok(knowledgeHubService.getManagedSpaceDetail(spaceId, userAuthority));
        }, "get knowledge hub space detail error");
    }

    @GetMapping("/spaces/{spaceId}/tokens")
    public Response getTokenSummary(@PathVariable String spaceId, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            return Response.ok(knowledgeHubService.getManagedTokenSummary(spaceId, userAuthority));
        }, "get knowledge hub token summary error");
    }

    /**
     * Creating a space needs both the request body and a non-empty scope. Both checks throw inside
     * the lambda, so their messages go through the same exception handler as service failures.
     */
    @PostMapping("/spaces/create")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_CREATE)
    public Response createSpace(@RequestBody KnowledgeHubSpaceDTO request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            if (request == null) {
                throw new IllegalArgumentException("Knowledge space cannot be null");
            }
            if (StringUtils.isEmpty(request.getScope())) {
                throw new IllegalArgumentException("Knowledge space scope cannot be empty");
            }
            // The client's scope text is replaced by the name() of the parsed enum constant. The
            // service therefore always receives the enum's own spelling, whatever form the client
            // sent.
            request.setScope(DoraResourceScope.parser(request.getScope()).name());
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            return Response.ok(knowledgeHubService.createManagedSpace(request, userAuthority));
        }, "create knowledge hub space error");
    }

    @PostMapping("/spaces/update")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_EDIT)
    public Response updateSpace(@RequestBody KnowledgeHubSpaceDTO request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            if (request == null) {
                throw new IllegalArgumentException("Knowledge space cannot be null");
            }
            // Updates are keyed by id, so a missing id is rejected before the service is called.
            // The scope is not re-normalized on update.
            if (StringUtils.isEmpty(request.getId())) {
                throw new IllegalArgumentException("Knowledge space id cannot be empty");
            }
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            return Response.ok(knowledgeHubService.updateManagedSpace(request, userAuthority));
        }, "update knowledge hub space error");
    }

    /**
     * Delete endpoints return Response.success() with no payload; any failure has to come from the
     * service call.
     */
    @PostMapping("/spaces/{id}/delete")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_DELETE)
    public Response deleteSpace(@PathVariable String id, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            knowledgeHubService.deleteManagedSpace(id, userAuthority);
            return Response.success();
        }, "delete knowledge hub space error");
    }

    /**
     * This repeats the class-level read code, so rule listing needs the same permission as the
     * other read endpoints.
     */
    @GetMapping("/spaces/{spaceId}/rules")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_READ)
    public Response getRules(@PathVariable String spaceId, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            return Response.ok(knowledgeHubService.getManagedRuleDTOs(spaceId, userAuthority));
        }, "get knowledge hub rules error");
    }

    /**
     * The locale is resolved per request so that the service can produce language-specific text.
     * resolveLocale builds a second UserAuthority from the same request.
     */
    @PostMapping("/spaces/{spaceId}/rules/create")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_CREATE)
    public Response createRule(@PathVariable String spaceId, @RequestBody BusinessRuleDTO dto,
                               HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            Locale locale = resolveLocale(request);
            return Response.ok(knowledgeHubService.createManagedRule(spaceId, dto, userAuthority, locale));
        }, "create knowledge hub rule error");
    }

    @PostMapping("/spaces/{spaceId}/rules/update")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_EDIT)
    public Response updateRule(@PathVariable String spaceId, @RequestBody BusinessRuleDTO dto,
                               HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            Locale locale = resolveLocale(request);
            return Response.ok(knowledgeHubService.updateManagedRule(spaceId, dto, userAuthority, locale));
        }, "update knowledge hub rule error");
    }

    /**
     * Rules are deleted by rule id alone, with no space id in the path, unlike the file delete
     * endpoint.
     */
    @PostMapping("/rules/{ruleId}/delete")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_DELETE)
    public Response deleteRule(@PathVariable String ruleId, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            knowledgeHubService.deleteManagedRule(ruleId, userAuthority);
            return Response.success();
        }, "delete knowledge hub rule error");
    }

    @GetMapping("/spaces/{spaceId}/files")
    public Response getFiles(@PathVariable String spaceId, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            return Response.ok(knowledgeHubService.getManagedFileDTOs(spaceId, userAuthority));
        }, "get knowledge hub files error");
    }

    /**
     * The file is addressed by both space and file id. The caller's locale is passed along with
     * them.
     */
    @GetMapping("/spaces/{spaceId}/files/{fileId}/text")
    public Response getFileText(@PathVariable String spaceId, @PathVariable String fileId,
                                HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(knowledgeHubService.getManagedFileText(spaceId, fileId, userAuthority,
                    resolveLocale(request)));
        }, "get knowledge hub file text error");
    }

    /**
     * This handler does not go through handleException. Any exception from the service or from the
     * response stream propagates out of the method, and no Response wrapper is produced.
     */
    @GetMapping("/spaces/{spaceId}/files/{fileId}/download")
    public void downloadFile(@PathVariable String spaceId, @PathVariable String fileId,
                             HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        Locale locale = languageService.resolveLocale(userAuthority, request);
        KnowledgeHubFileDownloadDTO file = knowledgeHubService.prepareManagedFileDownload(spaceId, fileId,
                userAuthority, locale);
        // Content type, encoding and Content-Disposition must be set before any bytes are written,
        // because writing to the output stream can commit the response and fix the headers.
        response.setContentType(file.getContentType());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The filename* form carries a UTF-8, percent-encoded name, so non-ASCII names survive;
        // for example "é" becomes %C3%A9.
        response.setHeader("Content-Disposition",
                "attachment; filename*=UTF-8''" + encodeDownloadFileName(file.getFileName()));
        // The service supplies the whole file as a byte array, so it is held in memory and written
        // in a single call.
        response.getOutputStream().write(file.getBytes());
    }

    /**
     * A null body becomes a null attachment-id list. The service decides what an empty or missing
     * list means.
     */
    @PostMapping("/spaces/{spaceId}/files/create")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_CREATE)
    public Response createFiles(@PathVariable String spaceId,
                                @RequestBody KnowledgeHubFileUploadRequest request,
                                HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // The locale is resolved directly here rather than through resolveLocale, which reuses
            // the UserAuthority already built; the result is the same.
            Locale locale = languageService.resolveLocale(userAuthority, httpReq);
            return Response.ok(knowledgeHubService.createManagedFiles(spaceId,
                    request == null ? null : request.getAttachmentIds(), userAuthority, locale));
        }, "create knowledge hub files error");
    }

    /**
     * A file is deleted within a given space, so the service can check that the file belongs to
     * that space.
     */
    @PostMapping("/spaces/{spaceId}/files/{fileId}/delete")
    @DoraPermission(DoraPermissionCode.KNOWLEDGE_MANAGE_DELETE)
    public Response deleteFile(@PathVariable String spaceId, @PathVariable String fileId,
                               HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            knowledgeHubService.deleteManagedFile(spaceId, fileId, userAuthority);
            return Response.success();
        }, "delete knowledge hub file error");
    }

    /**
     * Produces the percent-encoded value for the filename* parameter and never returns null.
     */
    private String encodeDownloadFileName(String fileName) {
        // A null or empty name falls back to "knowledge-file"; other names are trimmed. For
        // example, "  Q1 sales.xlsx " becomes "Q1 sales.xlsx", which is encoded to "Q1+sales.xlsx"
        // and then to "Q1%20sales.xlsx".
        String normalizedFileName = StringUtils.isEmpty(fileName) ? "knowledge-file" : fileName.trim();
        try {
            // URLEncoder turns spaces into '+', which is not decoded in a filename* header value
            return URLEncoder.encode(normalizedFileName, StandardCharsets.UTF_8.name()).replaceAll("\\+", "%20");
        } catch (Exception e) {
            // If encoding fails, the error is logged and the fixed default name is used, so the
            // download still gets a valid header.
            FineLoggerFactory.getLogger().error("Encode knowledge file name failed, fileName={}", normalizedFileName, e);
            return "knowledge-file";
        }
    }

    /**
     * A shared helper for the rule and file-text endpoints: it builds the caller's authority from
     * the request and asks the language service for that user's locale.
     */
    private Locale resolveLocale(HttpServletRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return languageService.resolveLocale(userAuthority, request);
    }
}
