/*
 * Serves the REST endpoints for custom skills: listing them, creating them from an uploaded
 * attachment or a URL, browsing their file tree and single files, toggling them, downloading them
 * as a zip and deleting them. Most endpoints do their work in a lambda passed to the shared
 * exception handler with an error label, and return a Response. The file and download endpoints
 * instead write raw bytes to the servlet response. Creator ids and moderation LLM configs are
 * resolved through CustomSkillControllerUtil before the service is called. A
 * CustomSkillAiException from upload or URL import is logged and sent back as an ok Response
 * carrying an error payload.
 */
package com.solberix.plugin.dora.controller;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.dora.agent.service.dto.AvailableSkillDTO;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.skill.custom.SkillCustomService;
import com.solberix.plugin.dora.agent.service.skill.custom.exception.CustomSkillAiException;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.controller.request.SkillUploadRequest;
import com.solberix.plugin.dora.controller.util.CustomSkillControllerUtil;
import com.solberix.plugin.dora.lic.DoraFunctionPoint;
import com.fr.cache.Attachment;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.DeleteMapping;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.PutMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.web.AttachmentHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Custom skills REST controller.
 */
@RestController
@RequestMapping("/dora/config/skills/custom")
@DoraPermission(DoraPermissionCode.SKILL_MANAGE_READ)
public class SkillCustomController {

    /**
     * The three beans are looked up from ConversationContext once, when the controller is
     * constructed, and every request this instance serves shares them.
     */
    private final SkillCustomService skillCustomService =
            ConversationContext.getBean(SkillCustomService.class);
    private final LLMConfigService llmConfigService =
            ConversationContext.getBean(LLMConfigService.class);
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);

    @GetMapping
    public Response list(@RequestParam(value = "creatorId", required = false) String creatorId,
                         HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The service always receives whatever resolveCreatorId returns, so an absent
            // creatorId parameter still goes through that resolution together with the request.
            String resolvedCreatorId = CustomSkillControllerUtil.resolveCreatorId(creatorId, request);
            List<AvailableSkillDTO> skills = skillCustomService.list(resolvedCreatorId);
            return Response.ok(skills);
        }, "list custom skills error");
    }

    @PostMapping("/upload")
    @DoraPermission(DoraPermissionCode.SKILL_MANAGE_CREATE)
    public Response upload(@RequestBody SkillUploadRequest payload,
                           HttpServletRequest request) {
        // The function-point check runs before the handler lambda, so anything it throws is not
        // passed through handleException.
        DoraFunctionPoint.AGENT_CUSTOM_SKILLS.checkSupport();
        return aiExceptionHandler.handleException(() -> {
            // startNs marks the start of the request, readStartNs and readEndNs bracket the
            // attachment read, and endNs follows the service call. toMillis truncates, so
            // 1,900,000 ns logs as 1 ms.
            long startNs = System.nanoTime();
            String resolvedCreatorId =
                    CustomSkillControllerUtil.resolveCreatorId(payload == null ? null : payload.getCreatorId(), request);
            // A null payload gives a null attachmentId, which then meets the blank check below.
            String attachmentId = payload == null ? null : payload.getAttachmentId();
            if (StringUtils.isBlank(attachmentId)) {
                throw new IllegalArgumentException("attachmentId cannot be empty");
            }
            boolean overwrite = payload.isOverwrite();
            // The attachment is looked up by its id, and a null result is rejected with that id in
            // the message.
            Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
            if (attachment == null) {
                throw new IllegalArgumentException("Attachment not found: " + attachmentId);
            }
            String filename = attachment.getFilename();
            long readStartNs = System.nanoTime();
            byte[] fileBytes;
            try {
                // The whole attachment is buffered in memory because the service takes a byte
                // array. An IOException is rethrown unchecked so it can propagate out of the
                // lambda into handleException.
                fileBytes = toByteArray(attachment.getInputStream());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            long readEndNs = System.nanoTime();
            FineLoggerFactory.getLogger().info(
                    "Skill custom upload attachment loaded, creatorId={}, attachmentId={}, filename={}, fileSizeBytes={}, elapsedReadAttachmentMs={}",
                    resolvedCreatorId,
                    attachmentId,
                    filename,
                    fileBytes.length,
                    TimeUnit.NANOSECONDS.toMillis(readEndNs - readStartNs));
            // The moderation config is resolved from the payload's llmConfig, the request and
            // llmConfigService, with "Custom skill" passed as the label.
            JSONObject moderationLlmConfig = CustomSkillControllerUtil.resolveModerationLlmConfig(
                    payload.getLlmConfig(), request, llmConfigService, "Custom skill");
            JSONObject body;
            try {
                body = skillCustomService.upload(resolvedCreatorId, overwrite, fileBytes, filename, moderationLlmConfig);
            } catch (CustomSkillAiException e) {
                FineLoggerFactory.getLogger().error(
                        "Skill custom upload business error, creatorId={}, attachmentId={}, filename={}, errorCode={}",
                        resolvedCreatorId,
                        attachmentId,
                        filename,
                        e.getErrorCode(),
                        e);
                // The business error is returned, not rethrown, so it skips handleException and
                // the client gets an ok Response holding the error payload.
                return passthroughCustomSkillAiError(e);
            }
            long endNs = System.nanoTime();
            // elapsedServiceUploadMs runs from the end of the attachment read, so it also covers
            // resolving the moderation config. For example, a read ending 40 ms into the request
            // and a service call ending at 340 ms logs 300 ms of service time and 340 ms in total.
            FineLoggerFactory.getLogger().info(
                    "Skill custom upload request finished, creatorId={}, attachmentId={}, filename={}, elapsedServiceUploadMs={}, totalElapsedMs={}",
                    resolvedCreatorId,
                    attachmentId,
                    filename,
                    TimeUnit.NANOSECONDS.toMillis(endNs - readEndNs),
                    TimeUnit.NANOSECONDS.toMillis(endNs - startNs));
            return Response.ok(body);
        }, "upload custom skill error");
    }

    /**
     * Follows the same flow as upload, but the skill source is a URL string read from a raw JSON
     * body instead of an attachment.
     */
    @PostMapping("/import/url")
    @DoraPermission(DoraPermissionCode.SKILL_MANAGE_CREATE)
    public Response importUrl(@RequestBody JSONObject payload,
                              HttpServletRequest request) {
        DoraFunctionPoint.AGENT_CUSTOM_SKILLS.checkSupport();
        return aiExceptionHandler.handleException(() -> {
            String resolvedCreatorId = CustomSkillControllerUtil.resolveCreatorId(
                    payload == null ? null : payload.getString("creatorId"), request);
            String url = payload == null ? null : payload.getString("url");
            if (StringUtils.isBlank(url)) {
                throw new IllegalArgumentException("url cannot be empty");
            }
            // Boolean.TRUE.equals turns a missing or null "overwrite" into false, so a body of
            // only {"url": "..."} passes overwrite=false to the service.
            boolean overwrite = Boolean.TRUE.equals(payload.getBoolean("overwrite"));
            JSONObject moderationLlmConfig = CustomSkillControllerUtil.resolveModerationLlmConfig(
                    payload.getJSONObject("llmConfig"), request, llmConfigService, "Custom skill");
            JSONObject body;
            try {
                body = skillCustomService.importFromUrl(resolvedCreatorId, overwrite, url, moderationLlmConfig);
            } catch (CustomSkillAiException e) {
                FineLoggerFactory.getLogger().error(
                        "Skill custom import URL business error, creatorId={}, errorCode={}",
                        resolvedCreatorId,
                        e.getErrorCode(),
                        e);
                return passthroughCustomSkillAiError(e);
            }
            return Response.ok(body);
        }, "import custom skill from URL error");
    }

    /**
     * Wraps the payload from buildAiErrorPayload in Response.ok, so callers must inspect the body
     * to tell a business error from a success.
     */
    private Response passthroughCustomSkillAiError(CustomSkillAiException exception) {
        return Response.ok(CustomSkillControllerUtil.buildAiErrorPayload(exception));
    }

    @GetMapping("/{id}/tree")
    public Response tree(@PathVariable String id) {
        return aiExceptionHandler.handleException(
                () -> Response.ok(skillCustomService.getFileTree(id)),
                "get custom skill tree error");
    }

    /**
     * Writes one file of a skill straight to the servlet response, with the content type chosen
     * only by the path's extension. This endpoint runs outside the exception handler.
     */
    @GetMapping("/{id}/file")
    public void file(@PathVariable String id,
                     @RequestParam("path") String path,
                     HttpServletResponse response) throws IOException {
        byte[] bytes = skillCustomService.readFile(id, path);
        response.setContentType(resolveMediaType(path));
        response.getOutputStream().write(bytes);
    }

    @PutMapping("/{id}/enabled")
    @DoraPermission(DoraPermissionCode.SKILL_MANAGE_EDIT)
    public Response setEnabled(@PathVariable String id, @RequestBody JSONObject payload) {
        return aiExceptionHandler.handleException(() -> {
            // A null payload and an absent or null "enabled" both map to false, so sending {}
            // passes enabled=false rather than leaving the flag as it was.
            boolean enabled = payload != null && Boolean.TRUE.equals(payload.getBoolean("enabled"));
            return Response.ok(skillCustomService.setEnabled(id, enabled));
        }, "set custom skill enabled error");
    }

    @GetMapping("/{id}/download")
    public void download(@PathVariable String id, HttpServletResponse response) throws IOException {
        // The zip bytes and the filename are both fetched from the service by skill id before any
        // header is set.
        byte[] zip = skillCustomService.download(id);
        String filename = skillCustomService.resolveDownloadFilename(id);
        response.setContentType("application/zip");
        // The filename* form with the UTF-8'' prefix carries a percent-encoded name, so non-ASCII
        // names can appear in the header.
        response.setHeader("Content-Disposition",
                "attachment; filename*=UTF-8''" + encodeFilename(filename));
        response.getOutputStream().write(zip);
    }

    @DeleteMapping("/{id}")
    @DoraPermission(DoraPermissionCode.SKILL_MANAGE_DELETE)
    public Response delete(@PathVariable String id) {
        DoraFunctionPoint.AGENT_CUSTOM_SKILLS.checkSupport();
        return aiExceptionHandler.handleException(() -> {
            skillCustomService.delete(id);
            return Response.success();
        }, "delete custom skill error");
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1. A 20,000-byte stream is read as
     * 8192 + 8192 + 3616 bytes, and an empty stream yields a zero-length array.
     */
    private static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int n;
        while ((n = in.read(tmp)) != -1) {
            buf.write(tmp, 0, n);
        }
        return buf.toByteArray();
    }

    /**
     * Lower-cases the path so "docs/README.MD" matches ".md" and is served as UTF-8 text. Any
     * other extension, such as "logo.png", and a null path fall back to application/octet-stream.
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

    /**
     * URLEncoder produces form encoding, where a space becomes "+", so each "+" is replaced with
     * "%20": "my skill.zip" becomes "my%20skill.zip". A literal plus in the name is already
     * encoded as %2B, so the replacement only affects spaces. Every Java platform must support
     * UTF-8, so the raw-name fallback is not expected to run.
     */
    private static String encodeFilename(String filename) {
        try {
            return URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return filename;
        }
    }
}
