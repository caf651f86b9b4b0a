/*
 * Streams a generated document to the browser over server-sent events. generateDoc sets
 * no-buffering headers, checks the assistant license and builds the caller's authority. It then
 * passes the body's widgets, fields, input and subject id to the document service, together with
 * an emitter that the service writes into. Lifecycle callbacks are attached before the emitter is
 * returned. The /ai/doc/stream prefix is one the cluster redirect provider accepts, so these calls
 * can be routed to the node holding the edit session.
 */
package com.solberix.plugin.assistant.general;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.service.DocGenerateService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.Data;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@RequestMapping("/ai/doc/stream")
public class AIDocStreamController {
    private final DocGenerateService aiDocGenerateService = ConversationContext.getBean(DocGenerateService.class);

    @PostMapping(value = "/generate", produces = "text/event-stream")
    public SseEmitter generateDoc(@RequestBody DocGenerateDto docGenerateDto, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Asks a fronting nginx proxy not to buffer and the client not to cache, so events reach
        // the browser as they are sent.
        response.setHeader("X-Accel-Buffering", "no");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");

        // This sits outside the try block, so anything it throws leaves the method directly rather
        // than going through completeWithError.
        LicenseCheckHelper.checkAIAssistantFunction();
        final String sessionId = request.getHeader("subjectEditSessionId");
        // 设置超时时间为10分钟
        SseEmitter sseEmitter = new SseEmitter(600000L);
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        try {
            // The edit session id is read from the header only here, not from a parameter or
            // cookie as the redirect provider's getKey also allows.
            aiDocGenerateService.generateDoc(request, docGenerateDto.getWidgets(), docGenerateDto.getFields(), docGenerateDto.getInput(), docGenerateDto.getSubjectId(), sessionId, userAuthority, sseEmitter);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AIGeneral] doc generation failed.", e);
            // A failure while starting generation ends the stream with that error. The emitter is
            // still returned below, so the framework can deliver the error to the client.
            sseEmitter.completeWithError(e);
        }
        setupEmitterLifecycle(sseEmitter);
        return sseEmitter;
    }

    /**
     * On timeout an error is logged and the stream is completed normally, not with an error.
     * Completion only logs.
     */
    private void setupEmitterLifecycle(SseEmitter emitter) {
        emitter.onCompletion(() -> FineLoggerFactory.getLogger().info("SSE connection completed"));
        emitter.onTimeout(() -> {
            FineLoggerFactory.getLogger().error("SSE connection timed out");
            emitter.complete();
        });
    }

    @Data
    private static class DocGenerateDto {
        private String subjectId;
        private String input;
        private Map<String, String> widgets;
        private Map<String, String> fields;

        public DocGenerateDto() {
        }
    }
}
