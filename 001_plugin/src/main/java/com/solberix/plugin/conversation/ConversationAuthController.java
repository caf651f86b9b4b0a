/*
 * Exposes two GET endpoints under /ai/conversation that answer, as a boolean wrapped in a
 * Response, whether the requesting user may use AI question answering or may change its settings.
 * Each call builds a fresh UserAuthority from the request and passes it to
 * ConversationAuthService. Both checks run inside ExceptionHandler, which is given a fallback
 * answer of false and a localized validation-error text.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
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
 * @description: ai 权限检验
 **/
@RestController
@RequestMapping(value = "/ai/conversation")
public class ConversationAuthController {

    /**
     * Both collaborators are fetched from ConversationContext while the controller is being
     * constructed, so the context must already hold these beans when the platform creates this
     * class.
     */
    private final ConversationAuthService conversationAuthService = ConversationContext.getBean(ConversationAuthService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    /**
     * 判断是否有ai问答的权限
     * @param request 请求
     * @return 权限
     */
    @GetMapping("/authority")
    public Response conversation(HttpServletRequest request) {
        // The first lambda does the real check. The second supplies Response.ok(false), so any
        // path that uses it reports "no permission" inside an ok response. The third argument is
        // the localized text looked up by the key shown.
        return aiExceptionHandler.handleExceptionDefault(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(conversationAuthService.hasQaAuthority(userAuthority));
        }, () -> Response.ok(false), ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Error_Validation"));
    }

    /**
     * 判断是否有ai设置的权限
     * @param request 请求
     * @return 权限
     */
    @GetMapping("/config/authority")
    public Response configAuthority(HttpServletRequest request) {
        // Same flow as the question-answering check, except it asks hasQaConfigAuthority.
        return aiExceptionHandler.handleExceptionDefault(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(conversationAuthService.hasQaConfigAuthority(userAuthority));
        }, () -> Response.ok(false), ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Error_Validation"));
    }
}
