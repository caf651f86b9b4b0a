/*
 * Serves the plugin's HTML pages: the management, chat and explore routes each hand the request
 * and response to DoraPlatformResourceService, which returns the page as a string. Each call goes
 * through ExceptionHandler.handleExceptionDefault with a supplier of null as its fallback. The
 * class is tagged LoginStatusChecker with required = false; the management and chat methods add a
 * checker that reads the token from the cookie, and explore has none of its own.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.dora.agent.service.resource.DoraPlatformResourceService;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @description: dora资源控制器
 */
@RestController
@LoginStatusChecker(required = false)
@RequestMapping("/dora")
public class DoraResourceController {

    private final DoraPlatformResourceService resourceService = ConversationContext.getBean(DoraPlatformResourceService.class);

    private final ExceptionHandler exceptionHandler = ConversationContext.getBean(ExceptionHandler.class);


    /**
     * 返回管理后台 HTML 中心页面
     *
     * @return 管理后台页面
     */
    @GetMapping("/management/**")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public String getManagementPage(HttpServletRequest request, HttpServletResponse response) {
        return exceptionHandler.handleExceptionDefault(() -> resourceService.getPlatformView(request, response), () -> null, "get dora html error");
    }

    /**
     * 返回聊天对话 HTML 中心页面
     *
     * @return 聊天对话页面
     */
    @GetMapping("/chat/**")
    @LoginStatusChecker(tokenResource = TokenResource.COOKIE)
    public String getChatPage(HttpServletRequest request, HttpServletResponse response) {
        // Same handling as the management page, with the chat view and the same fallback.
        return exceptionHandler.handleExceptionDefault(() -> resourceService.getChatView(request, response), () -> null, "get dora html error");
    }

    /**
     * 返回探索首页
     *
     * @return 探索页面
     */
    @GetMapping("/explore/**")
    public String getExplorePage(HttpServletRequest request, HttpServletResponse response) {
        // The only page route without a method-level LoginStatusChecker.
        return exceptionHandler.handleExceptionDefault(() -> resourceService.getExploreView(request, response), () -> null, "get dora html error");
    }
}
