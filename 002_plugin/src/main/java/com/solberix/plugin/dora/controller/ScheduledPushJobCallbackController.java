/*
 * Receives scheduled push job execution callbacks on an endpoint that declares no login
 * requirement, and hands the JSON payload and the optional callback token header to
 * ScheduledPushJobCallbackService. Any token checking is left to the service, because the
 * controller itself does not inspect the token.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushJobCallbackPayload;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushJobCallbackService;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestHeader;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

/**
 * Scheduled push execution callback entry.
 */
@RestController
@LoginStatusChecker(required = false)
@RequestMapping("/external/api/scheduled/push/jobs")
public class ScheduledPushJobCallbackController {

    private final ScheduledPushJobCallbackService callbackService =
            ConversationContext.getBean(ScheduledPushJobCallbackService.class);

    /**
     * No exception handler wraps this call, so if handleCallback throws, the exception propagates
     * and the success response is never returned.
     */
    @PostMapping("/callback")
    public Response callback(@RequestBody AgentCoreBridgeScheduledPushJobCallbackPayload payload,
                             @RequestHeader(value = "X-Dora-Scheduled-Push-Callback-Token", required = false) String token) {
        // The token is null when the X-Dora-Scheduled-Push-Callback-Token header is absent,
        // because the header is declared optional.
        callbackService.handleCallback(payload, token);
        return Response.success();
    }
}
