/*
 * Answers whether the current user may use the conversation feature: the user is built from the
 * request, and their id is checked by ConversationAuthService, with the result sent back as the
 * response data.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ConversationAuthService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

/**
 * 权限相关控制器
 */
@RestController
@RequestMapping("/ai/conversation")
public class ConversationAuthController {
    /**
     * Fetched from ConversationContext when the controller is created, so the bean must exist by
     * then.
     */
    private final ConversationAuthService conversationAuthService = ConversationContext.getBean(ConversationAuthService.class);

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    /**
     * 是否有权限使用智能问答
     */
    @GetMapping("/authority")
    public Response conversation(HttpServletRequest request) {
        // handleExceptionDefault also receives a second lambda that yields Response.ok(false), so
        // a failed check can still produce a normal response that reports no access.
        return aiExceptionHandler.handleExceptionDefault(
                () -> {
                    final UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
                    return Response.ok(conversationAuthService.hasAuthority(userAuthority.getUserId()));
                }
                , () -> Response.ok(false), "校验错误");
    }
}
