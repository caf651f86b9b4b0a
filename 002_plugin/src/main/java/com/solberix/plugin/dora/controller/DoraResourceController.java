/*
 * Serves the Dora HTML pages and a share login redirect under /dora. Each page handler asks
 * DoraPlatformResourceService for a view string and runs that call through
 * ExceptionHandler.handleExceptionDefault together with a supplier of null and a log message.
 * Login is optional at class level; the management, chat and share-login handlers require a cookie
 * token, the share pages stay explicitly optional, and the explore handler inherits the class
 * setting.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.dora.agent.service.resource.DoraPlatformResourceService;
import com.solberix.plugin.dora.controller.support.ShareLoginRedirectSupport;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@LoginStatusChecker(required = false)
@RequestMapping("/dora")
public class DoraResourceController {
    /**
     * Both beans are resolved once from ConversationContext when the controller is constructed.
     */
    private final DoraPlatformResourceService resourceService = ConversationContext.getBean(DoraPlatformResourceService.class);
    private final ExceptionHandler exceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    @GetMapping("/management/**")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public String getManagementPage(HttpServletRequest request, HttpServletResponse response) {
        return exceptionHandler.handleExceptionDefault(() -> resourceService.getPlatformView(request, response), () -> null, "get dora html error");
    }

    @GetMapping("/chat/**")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public String getChatPage(HttpServletRequest request, HttpServletResponse response) {
        return exceptionHandler.handleExceptionDefault(() -> resourceService.getChatView(request, response), () -> null, "get dora html error");
    }

    @GetMapping({"/chat/share/**", "/chat/fileshare/**", "/chat/library/fileshare/**"})
    @LoginStatusChecker(required = false)
    public String getSharePage(HttpServletRequest request, HttpServletResponse response) {
        return exceptionHandler.handleExceptionDefault(() -> resourceService.getShareChatView(request, response), () -> null, "get dora share html error");

    }

    /**
     * Redirects a logged-in user to the Dora share page built from the share type and id;
     * answers 400 when no redirect URL can be built.
     */
    @GetMapping("/share/login/{shareType}/{shareId}")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public void redirectToShare(@PathVariable("shareType") String shareType,
                                @PathVariable("shareId") String shareId,
                                HttpServletRequest request,
                                HttpServletResponse response) {
        // The handler's return value is ignored; the response is written through sendError or
        // sendRedirect instead.
        exceptionHandler.handleExceptionDefault(() -> {
            try {
                // Context path plus servlet path, for example "/webroot" + "/decision" giving
                // "/webroot/decision", is the base that the share URL is built on.
                String fineServletUrl = request.getContextPath() + request.getServletPath();
                Optional<String> redirectUrl = ShareLoginRedirectSupport.buildRedirectUrl(fineServletUrl, shareType, shareId);
                if (!redirectUrl.isPresent()) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    // sendError commits the response, so returning here keeps sendRedirect from
                    // running on an already committed response.
                    return null;
                }
                response.sendRedirect(redirectUrl.get());
                return null;
            } catch (IOException e) {
                // Both servlet calls throw the checked IOException, which the lambda cannot
                // declare, so it is wrapped to pass it on to the exception handler.
                throw new RuntimeException(e);
            }
        }, () -> null, "redirect to dora share error");
    }

    /**
     * No method-level LoginStatusChecker here, so the class-level required = false applies and no
     * login is needed for this page.
     */
    @GetMapping("/explore/**")
    public String getExplorePage(HttpServletRequest request, HttpServletResponse response) {
        return exceptionHandler.handleExceptionDefault(() -> resourceService.getExploreView(request, response), () -> null, "get dora html error");
    }

}
