/*
 * Serves the mobile (H5) entry to the chat behind a cookie-token login check. One endpoint tells
 * the client whether the current user may visit the intelligent-QA module. The other returns the
 * mobile chat page after a license check. Both services are fetched from ConversationContext once
 * per controller instance, when its fields are initialised.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.service.ConversationResoucesService;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.annotation.VisitReferStrategy;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RestController
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@RequestMapping("/ai/conversation/chat/mobile")
public class ConversationMobileController {

    private final ConversationResoucesService resoucesService = ConversationContext.getBean(ConversationResoucesService.class);

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);


    @GetMapping(value = "/h5")
    public Response isMobileChatAvailable(HttpServletRequest req, HttpServletResponse res) {
        // Builds the user's authority from the request so its user id can be tested; the
        // single-element array is the module list checked for that id.
        UserAuthority userAuthority = CellManager.getCell().userCell().construct(req);
        if (VisitReferStrategy.AND.moduleVisitDetect(userAuthority.getUserId(), new String[]{"plugin-bi-intelligent-qa"})) {
            return Response.success();
        } else {
            // Denial comes back as an error response with code 21300004 instead of an exception,
            // so the client can branch on it.
            return Response.error("21300004", "没有权限");
        }
    }

    @GetMapping
    public String getMobileChat(HttpServletRequest req, HttpServletResponse res) {
        // The license check runs outside the handler lambda, so anything it throws is not covered
        // by the handler or its null default.
        LicenseCheckHelper.checkH5IntegrateFunction();
        // Rendering is delegated to the service; the handler is given a supplier of null as its
        // default and the message "get html error".
        return aiExceptionHandler.handleExceptionDefault(() -> {
            return resoucesService.getMobileChatView(req, res);
        }, () -> null, "get html error");
    }
}
