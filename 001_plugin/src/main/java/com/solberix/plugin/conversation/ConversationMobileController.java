/*
 * Serves mobile chat endpoints under /ai/conversation/chat/mobile, with login checked from a
 * cookie token. The /h5 endpoint reports whether the caller holds QA authority, returning success
 * or an error code with a localized no-permission message. The bare GET checks the H5 integration
 * license and then asks the resources service for the chat view.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.service.ConversationAuthService;
import com.solberix.plugin.conversation.service.ConversationResoucesService;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@RequestMapping(value = "/ai/conversation/chat/mobile")
public class ConversationMobileController {
    private final ConversationResoucesService resoucesService = ConversationContext.getBean(ConversationResoucesService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationAuthService conversationAuthService = ConversationContext.getBean(ConversationAuthService.class);

    @GetMapping(value = "/h5")
    public Response isMobileChatAvailable(HttpServletRequest req, HttpServletResponse res) {
        // The user is built directly through CellManager, outside any exception handler, so an
        // exception here or in the authority check propagates instead of becoming an error
        // Response.
        UserAuthority userAuthority = CellManager.getCell().userCell().construct(req);
        if(conversationAuthService.hasQaAuthority(userAuthority)) {
            return Response.success();
        } else {
            // The error code is a fixed string literal; only the message text is localized.
            return Response.error("21300004", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Error_NoPermission"));
        }
    }

    @GetMapping
    public String getMobileChat(HttpServletRequest req, HttpServletResponse res) {
        // The license check runs before, and outside, the exception handler, so its failure is not
        // turned into the handler's default value. The second supplier gives null as that default
        // for the view call.
        LicenseCheckHelper.checkH5IntegrateFunction();
        return aiExceptionHandler.handleExceptionDefault(() -> resoucesService.getMobileChatView(req, res),
                () -> null, "get html error");
    }
}
