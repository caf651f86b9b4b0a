/*
 * Serves REST endpoints for staged skills: listing them per session, and by staging id browsing
 * the file tree, reading single files, downloading a zip, deleting, and saving the staged skill as
 * a custom skill. Most endpoints build their Response inside the shared exception handler, while
 * the file and download endpoints write bytes directly to the servlet response. Save is the only
 * endpoint here that declares a permission code and runs a function-point check. It sets the
 * creator id and the moderation LLM config on a new body before handing it to the staging service.
 */
package com.solberix.plugin.dora.controller;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.skill.custom.SkillStagingService;
import com.solberix.plugin.dora.agent.service.skill.custom.exception.CustomSkillAiException;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.controller.util.CustomSkillControllerUtil;
import com.solberix.plugin.dora.lic.DoraFunctionPoint;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.DeleteMapping;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Controller for staging skill operations.
 */
@RestController
@RequestMapping("/dora/config/skills/staging")
@DoraPermission
public class SkillStagingController {

    /**
     * The three beans are fetched from ConversationContext once, when the controller is
     * constructed.
     */
    private final SkillStagingService skillStagingService =
            ConversationContext.getBean(SkillStagingService.class);
    private final LLMConfigService llmConfigService =
            ConversationContext.getBean(LLMConfigService.class);
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);

    @GetMapping("/session/{sessionId}")
    public Response listSession(@PathVariable String sessionId) {
        return aiExceptionHandler.handleException(
                () -> Response.ok(skillStagingService.listForSession(sessionId)),
                "list session staging error");
    }

    @GetMapping("/{stagingId}/tree")
    public Response tree(@PathVariable String stagingId) {
        return aiExceptionHandler.handleException(
                () -> Response.ok(skillStagingService.getFileTree(stagingId)),
                "get staging tree error");
    }

    /**
     * Writes the staged file's bytes directly to the response, with a content type picked from the
     * path extension by resolveMediaType below.
     */
    @GetMapping("/{stagingId}/file")
    public void file(@PathVariable String stagingId,
                     @RequestParam("path") String path,
                     HttpServletResponse response) throws IOException {
        byte[] bytes = skillStagingService.readFile(stagingId, path);
        response.setContentType(resolveMediaType(path));
        response.getOutputStream().write(bytes);
    }

    /**
     * Both "/saveAs" and "/save" map to this method, so either path runs the same save.
     */
    @PostMapping({"/{stagingId}/saveAs", "/{stagingId}/save"})
    @DoraPermission(DoraPermissionCode.SKILL_MANAGE_CREATE)
    public Response saveAs(@PathVariable String stagingId,
                           @RequestBody JSONObject payload,
                           HttpServletRequest request) {
        // The function-point check runs before handleException, so anything it throws is not
        // handled there.
        DoraFunctionPoint.AGENT_CUSTOM_SKILLS.checkSupport();
        return aiExceptionHandler.handleException(() -> {
            // Works on a fresh JSONObject built from the payload, or an empty one when no body was
            // sent, so the creatorId and llmConfig changes below are made on that object.
            JSONObject body = payload == null ? new JSONObject() : new JSONObject(payload);
            // The creatorId comes from the one-argument resolver, which takes only the request,
            // and it replaces any creatorId the client put in the body.
            body.put("creatorId", CustomSkillControllerUtil.resolveCreatorId(request));
            JSONObject moderationLlmConfig = CustomSkillControllerUtil.resolveModerationLlmConfig(
                    body.getJSONObject("llmConfig"), request, llmConfigService, "Staging saveAs");
            // When resolution yields null, the llmConfig key is removed, so a client-supplied
            // config that was not resolved is not passed on to saveAs. Otherwise the resolved
            // config replaces it.
            if (moderationLlmConfig != null) {
                body.put("llmConfig", moderationLlmConfig);
            } else {
                body.remove("llmConfig");
            }
            try {
                return Response.ok(skillStagingService.saveAs(stagingId, body));
            } catch (CustomSkillAiException e) {
                FineLoggerFactory.getLogger().error(
                        "Save staging skill as custom skill business error, stagingId={}, errorCode={}",
                        stagingId,
                        e.getErrorCode(),
                        e);
                // The business error goes back inside an ok Response instead of being rethrown, so
                // handleException never sees it.
                return Response.ok(CustomSkillControllerUtil.buildAiErrorPayload(e));
            }
        }, "save staging as custom skill error");
    }

    @GetMapping("/{stagingId}/download")
    public void download(@PathVariable String stagingId, HttpServletResponse response) throws IOException {
        byte[] zip = skillStagingService.download(stagingId);
        String filename = skillStagingService.resolveDownloadFilename(stagingId);
        response.setContentType("application/zip");
        // The filename* form with the UTF-8'' prefix carries the percent-encoded name built by
        // encodeFilename.
        response.setHeader("Content-Disposition",
                "attachment; filename*=UTF-8''" + encodeFilename(filename));
        response.getOutputStream().write(zip);
    }

    @DeleteMapping("/{stagingId}")
    public Response delete(@PathVariable String stagingId) {
        return aiExceptionHandler.handleException(() -> {
            skillStagingService.delete(stagingId);
            return Response.success();
        }, "delete staging skill error");
    }

    /**
     * Case-insensitive extension check: "skill/config.YAML" is served as UTF-8 text, while a null
     * path or an unlisted extension gets application/octet-stream.
     */
    private static String resolveMediaType(String path) {
        if (path == null) {
            return "application/octet-stream";
        }
        String lower = path.toLowerCase();
        if (lower.endsWith(".md") || lower.endsWith(".txt") || lower.endsWith(".yaml")
                || lower.endsWith(".yml") || lower.endsWith(".json") || lower.endsWith(".py")
                || lower.endsWith(".sh") || lower.endsWith(".toml") || lower.endsWith(".cfg")
                || lower.endsWith(".conf") || lower.endsWith(".xml") || lower.endsWith(".ini")) {
            return "text/plain;charset=UTF-8";
        }
        return "application/octet-stream";
    }

    private static String encodeFilename(String filename) {
        try {
            // Form encoding turns spaces into "+", so each "+" is replaced with "%20", and "my
            // skill.zip" becomes "my%20skill.zip". UTF-8 is required on every Java platform, so
            // the fallback to the raw name is not expected to run.
            return URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return filename;
        }
    }
}
