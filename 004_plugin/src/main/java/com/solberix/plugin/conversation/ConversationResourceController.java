/*
 * Serves two HTML chat views for web clients, the web chat page and a page named cbb, both behind
 * a cookie-token login check. Each hands request and response to ConversationResoucesService to
 * build the HTML. Failures go through the ExceptionHandler with a supplier of null as the default
 * and the message "get html error".
 */
package com.solberix.plugin.conversation;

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

/**
 * 和对话相关的资源获取的接口
 */
@RestController
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@RequestMapping(value = "/ai/conversation/resource")
public class ConversationResourceController {

    private final ConversationResoucesService resoucesService = ConversationContext.getBean(ConversationResoucesService.class);

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);


    @GetMapping(value = "/web/html")
    public String getWebHtml(HttpServletRequest req, HttpServletResponse res) {
        return aiExceptionHandler.handleExceptionDefault(() -> {
            return resoucesService.getWebChatView(req, res);
        }, () -> null, "get html error");
    }

    @GetMapping(value = "/web/cbb")
    public String getCbbChat(HttpServletRequest req, HttpServletResponse res) {
        // Follows the same pattern as the web page and differs only in the service method that
        // builds the HTML, so both views share one error text.
        return aiExceptionHandler.handleExceptionDefault(() -> {
            return resoucesService.getCbbHtml(req, res);
        }, () -> null, "get html error");
    }
}
