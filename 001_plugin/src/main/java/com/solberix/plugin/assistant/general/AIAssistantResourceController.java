/*
 * Serves the web assistant's HTML at GET /ai/assistant/resource/web/html to logged-in users, whose
 * token is read from the cookie. The view comes from the conversation resource service, and the
 * call runs through the shared exception handler.
 */
package com.solberix.plugin.assistant.general;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ConversationResoucesService;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@RequestMapping({"/ai/assistant/resource"})
public class AIAssistantResourceController {
    // Both collaborators are taken from ConversationContext once, when the controller is built,
    // and are reused for every request.
    private final ConversationResoucesService resourceService = ConversationContext.getBean(ConversationResoucesService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    @GetMapping({"/web/html"})
    public String getWebHtml(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // The handler gets the view call, a fallback supplier that yields null, and the message
        // "get html error"; null is what this method returns whenever the handler uses that
        // fallback.
        return this.aiExceptionHandler.handleExceptionDefault(() -> {
            return this.resourceService.getWebAssistantView(req, res);
        }, () -> {
            return null;
        }, "get html error");
    }

    public AIAssistantResourceController() {
    }
}
