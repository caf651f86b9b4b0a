/*
 * Saves a posted IM monitor record. After bean validation, the controller fills in the session and
 * agent ids, builds a DTO and returns the service's result in a Response. The session id falls
 * back to the thread id. The agent id falls back to the agent of the bot binding found by the
 * request's channel type and bot id. Business exceptions go to the error resolver and other
 * runtime exceptions to the shared exception handler, both with the same failure message.
 */
package com.solberix.plugin.dora.im.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.im.controller.request.ImMonitorRecordRequest;
import com.solberix.plugin.dora.im.controller.support.ImBusinessErrorResponseResolver;
import com.solberix.plugin.dora.im.exception.ImBotBindingNotFoundException;
import com.solberix.plugin.dora.im.exception.ImBusinessException;
import com.solberix.plugin.dora.im.exception.ImValidationException;
import com.solberix.plugin.dora.im.service.ImBindingService;
import com.solberix.plugin.dora.im.service.ImMonitorRecordService;
import com.solberix.plugin.dora.im.service.dto.ImBotBindingDTO;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.validation.Valid;

@RestController
@RequestMapping("/external/api/im/monitor")
@DoraPermission
public class ImMonitorRecordController {

    private final ImMonitorRecordService imMonitorRecordService;
    private final ImBindingService bindingService;
    private final ExceptionHandler aiExceptionHandler;
    private final ImBusinessErrorResponseResolver businessErrorResponseResolver;

    /**
     * Pulls the collaborators from ConversationContext and creates its own error resolver; the
     * package-private constructor below takes them directly instead.
     */
    public ImMonitorRecordController() {
        this(
                ConversationContext.getBean(ImMonitorRecordService.class),
                ConversationContext.getBean(ImBindingService.class),
                ConversationContext.getBean(ExceptionHandler.class),
                new ImBusinessErrorResponseResolver()
        );
    }

    ImMonitorRecordController(ImMonitorRecordService imMonitorRecordService,
                              ImBindingService bindingService,
                              ExceptionHandler aiExceptionHandler,
                              ImBusinessErrorResponseResolver businessErrorResponseResolver) {
        this.imMonitorRecordService = imMonitorRecordService;
        this.bindingService = bindingService;
        this.aiExceptionHandler = aiExceptionHandler;
        this.businessErrorResponseResolver = businessErrorResponseResolver;
    }

    @PostMapping("/records")
    public Response saveRecord(@Valid @RequestBody ImMonitorRecordRequest request) {
        try {
            // Arguments are evaluated left to right, so a request missing both ids fails on the
            // session check before the binding service is ever called.
            return Response.ok(imMonitorRecordService.saveRecord(request.toDTO(resolveSessionId(request), resolveAgentId(request))));
        } catch (ImBusinessException e) {
            // Listed before RuntimeException so that business exceptions reach the resolver and
            // not the generic handler.
            return businessErrorResponseResolver.resolve(e, null, "save im monitor record failed");
        } catch (RuntimeException e) {
            // Rethrowing inside the lambda lets the shared handler build the failure response from
            // this exception.
            return aiExceptionHandler.handleException(() -> {
                throw e;
            }, "save im monitor record failed");
        }
    }

    /**
     * A blank value counts as missing, but the chosen value is not trimmed: sessionId " " with
     * threadId "t-1" gives "t-1", while " s1 " is returned as is.
     */
    private String resolveSessionId(ImMonitorRecordRequest request) {
        if (!isBlank(request.getSessionId())) {
            return request.getSessionId();
        }
        if (!isBlank(request.getThreadId())) {
            return request.getThreadId();
        }
        throw new ImValidationException("sessionId 不能为空");
    }

    private String resolveAgentId(ImMonitorRecordRequest request) {
        if (!isBlank(request.getAgentId())) {
            return request.getAgentId();
        }
        if (isBlank(request.getBotId())) {
            throw new ImValidationException("agentId 不能为空");
        }
        ImBotBindingDTO binding = bindingService.getBotBindingByBotId(request.getChannelType(), request.getBotId());
        // A binding whose agent id is blank is treated the same as no binding at all.
        if (binding != null && !isBlank(binding.getAgentId())) {
            return binding.getAgentId();
        }
        throw new ImBotBindingNotFoundException();
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
