/*
 * Serves endpoints for PPTX templates tied to an agent: parsing an uploaded attachment, archiving
 * it as a skill asset, streaming a revision's image asset, and streaming the template's source
 * file. The first three need AGENT_MANAGE_EDIT and a normal logged-in user, and pass the request's
 * data straight to PptxTemplateService. The source endpoint turns off the login check and instead
 * authorizes through the MCP auth resolver. It requires that the resolved agent id equal the
 * agentId parameter, and it forwards whether the call is a preview run, read from a header.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.core.session.AgentRunScene;
import com.solberix.plugin.dora.agent.service.pptx.PptxTemplateService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraAuthSource;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.controller.mcp.McpAuthResolver;
import com.solberix.plugin.dora.controller.request.PptxTemplateArchiveRequest;
import com.solberix.plugin.dora.controller.request.PptxTemplateUploadRequest;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@RequestMapping("/dora/pptx/template")
public class PptxTemplateController {

    /**
     * A header value matching AgentRunScene.PREVIEW, trimmed and compared ignoring case, marks the
     * source request as a preview run.
     */
    private static final String AGENT_RUN_SCENE_HEADER = "X-Agent-Run-Scene";

    private final PptxTemplateService pptxTemplateService =
            ConversationContext.getBean(PptxTemplateService.class);
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);
    private final McpAuthResolver mcpAuthResolver =
            ConversationContext.getBean(McpAuthResolver.class);

    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    @PostMapping("/parse")
    public Response parseUpload(@RequestParam("agentId") String agentId,
                                @RequestBody PptxTemplateUploadRequest payload,
                                HttpServletRequest request) {
        // When the body is null, every template field is passed as null, and the service decides
        // how to handle that.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(pptxTemplateService.upload(
                    agentId,
                    payload == null ? null : payload.getAttachmentId(),
                    payload == null ? null : payload.getTemplateId(),
                    payload == null ? null : payload.getTemplateName(),
                    payload == null ? null : payload.getCustomConfig(),
                    userAuthority));
        }, "parse pptx template attachment error");
    }

    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    @PostMapping("/archive")
    public Response archiveTemplate(@RequestParam("agentId") String agentId,
                                    @RequestBody PptxTemplateArchiveRequest payload,
                                    HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(pptxTemplateService.archiveTemplateAsset(
                    agentId,
                    payload == null ? null : payload.getSkillId(),
                    payload == null ? null : payload.getCustomConfig(),
                    userAuthority));
        }, "archive pptx template attachment error");
    }

    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    @GetMapping("/assets/{revisionId}/asset")
    public void revisionAsset(@RequestParam("agentId") String agentId,
                              @PathVariable String revisionId,
                              @RequestParam("path") String path,
                              HttpServletRequest request,
                              HttpServletResponse response) throws IOException {
        // This handler is not wrapped in aiExceptionHandler, so exceptions from reading the asset
        // propagate out of the method.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        byte[] bytes = pptxTemplateService.readRevisionAsset(agentId, revisionId, path, userAuthority);
        // The content type is always image/png, whatever the path; the browser may cache it
        // privately for 86400 seconds, which is one day.
        response.setContentType("image/png");
        response.setHeader("Cache-Control", "private, max-age=86400");
        response.getOutputStream().write(bytes);
    }

    /**
     * No login is required here; the caller is identified by the MCP resolver, and the permission
     * check uses the MCP auth source.
     */
    @LoginStatusChecker(required = false)
    @DoraPermission(value = DoraPermissionCode.AGENT_USE_READ, authSource = DoraAuthSource.MCP)
    @GetMapping("/assets/{revisionId}/source")
    public void revisionSource(@RequestParam("agentId") String agentId,
                               @PathVariable String revisionId,
                               HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        McpAuthResolver.McpAuthResult authResult = resolveMcpAuth(agentId, request);
        byte[] bytes = pptxTemplateService.readTemplateSource(agentId, revisionId, authResult.getUser(), isPreviewRun(request));
        response.setContentType("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        // no-store keeps the returned template file out of any cache.
        response.setHeader("Cache-Control", "no-store");
        response.getOutputStream().write(bytes);
    }

    /**
     * Resolves the MCP caller and rejects the request if the agent it was authorized for differs
     * from the agentId asked for, so one agent's credentials cannot read another agent's template.
     */
    private McpAuthResolver.McpAuthResult resolveMcpAuth(String agentId, HttpServletRequest request) {
        McpAuthResolver.McpAuthResult authResult = mcpAuthResolver.resolve(request);
        if (!authResult.getAgentId().equals(agentId)) {
            throw new IllegalArgumentException("agentId mismatch");
        }
        return authResult;
    }

    private boolean isPreviewRun(HttpServletRequest request) {
        String runScene = request == null ? null : request.getHeader(AGENT_RUN_SCENE_HEADER);
        // If the header is missing, the comparison is against null and gives false; " preview "
        // gives true.
        return AgentRunScene.PREVIEW.name().equalsIgnoreCase(runScene == null ? null : runScene.trim());
    }
}
