/*
 * Streams document generation to the client as server-sent events at POST /ai/doc/stream/generate.
 * The handler reads the edit session id from the header and builds the user's authority from the
 * request. It then passes the body's widgets, fields, input and subject id, together with a new
 * emitter, to DocGenerateService, and returns that emitter after adding completion and timeout
 * hooks.
 */
package com.solberix.plugin.assistant.general;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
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

@RestController
@RequestMapping({"/ai/doc/stream"})
public class AIDocStreamController {
    // Fetched from ConversationContext once, when the controller is created.
    private final DocGenerateService aiDocGenerateService = (DocGenerateService) ConversationContext.getBean(DocGenerateService.class);

    public AIDocStreamController() {
    }

    @PostMapping(
            value = {"/generate"},
            produces = {"text/event-stream"}
    )
    public SseEmitter generateDoc(@RequestBody AIDocStreamController.DocGenerateDto docGenerateDto,
                                  HttpServletRequest request) throws Exception {
        // Only the header is read here; if it is absent, sessionId is null and is passed on as
        // null.
        String sessionId = request.getHeader("subjectEditSessionId");
        // A timeout of 600000 ms is 10 minutes before the timeout hook runs.
        final SseEmitter sseEmitter = new SseEmitter(600000L);
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);

        // If the service throws before returning, the error is logged and the emitter is closed
        // with it, yet the emitter is still returned.
        try {
            this.aiDocGenerateService.generateDoc(request, docGenerateDto.getWidgets(),
                    docGenerateDto.getFields(), docGenerateDto.getInput(),
                    docGenerateDto.getSubjectId(), sessionId, userAuthority, sseEmitter);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AIGeneral] doc generation failed.", e);
            sseEmitter.completeWithError(e);
        }
        // The hooks are added after the service call, so they are set up on both the success path
        // and the error path.
        setupEmitterLifecycle(sseEmitter);
        return sseEmitter;
    }

    // Logs when the stream completes; on timeout it logs an error and completes the emitter so the
    // connection ends.
    private void setupEmitterLifecycle(SseEmitter emitter) {
        emitter.onCompletion(() -> {
            FineLoggerFactory.getLogger().info("SSE connection completed");
        });

        emitter.onTimeout(() -> {
            FineLoggerFactory.getLogger().error("SSE connection timed out");
            emitter.complete();
        });
    }

    // Lombok's @Data generates the getters that generateDoc reads, plus setters, equals, hashCode
    // and toString; the body is bound through them.
    @Data
    private static class DocGenerateDto {
        private String subjectId;
        private String input;
        /**
         * widgets and fields are string-to-string maps that are handed to the service unchanged.
         */
        private Map<String, String> widgets;
        private Map<String, String> fields;

        public DocGenerateDto() {
        }

    }
}
