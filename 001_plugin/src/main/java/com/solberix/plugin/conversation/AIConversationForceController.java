/*
 * Offers a POST endpoint that closes a conversation session by its chatSessionId, declared with
 * required = false on the login status checker. The close runs inside the shared ExceptionHandler,
 * and thread-local state is cleaned afterwards whatever the outcome.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/ai/conversation/force")
public class AIConversationForceController {

    private final ExceptionHandler aiExceptionHandler;

    private final ConversationSessionService sessionService;

    public AIConversationForceController() {
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.sessionService = ConversationContext.getBean(ConversationSessionService.class);
    }

    @PostMapping(value = "/close")
    @LoginStatusChecker(required = false)
    public Response forceCloseSession(@RequestParam String chatSessionId) {
        // This is logged before the handler runs, so the line appears even when closing fails.
        FineLoggerFactory.getLogger().info("[AIConversationForce]force close with clean");
        return aiExceptionHandler.handleException(() -> {
            try {
                sessionService.closeSession(chatSessionId);
                return Response.success();
            } finally {
                BIThreadLocalCleaner.clean();
            }
        }, "close session error");
    }
}
