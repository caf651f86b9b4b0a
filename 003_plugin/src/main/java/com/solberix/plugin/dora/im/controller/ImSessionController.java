/*
 * Serves a GET that builds the caller's user authority from the HTTP request. It then asks the
 * binding service to list or create IM sessions for that user name and the given agent id, and
 * returns the result in a Response. Errors are split the same way as in the monitor record
 * controller: business exceptions go to the error resolver and other runtime exceptions go to the
 * shared exception handler.
 */
package com.solberix.plugin.dora.im.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.im.controller.support.ImBusinessErrorResponseResolver;
import com.solberix.plugin.dora.im.exception.ImBusinessException;
import com.solberix.plugin.dora.im.service.ImBindingService;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/external/api/im/session")
@DoraPermission
public class ImSessionController {

    private final ImBindingService bindingService;
    private final ExceptionHandler aiExceptionHandler;
    private final ImBusinessErrorResponseResolver businessErrorResponseResolver;

    /**
     * Collaborators come from ConversationContext; the package-private constructor below takes
     * them directly instead.
     */
    public ImSessionController() {
        this(
                ConversationContext.getBean(ImBindingService.class),
                ConversationContext.getBean(ExceptionHandler.class),
                new ImBusinessErrorResponseResolver()
        );
    }

    ImSessionController(ImBindingService bindingService,
                        ExceptionHandler aiExceptionHandler,
                        ImBusinessErrorResponseResolver businessErrorResponseResolver) {
        this.bindingService = bindingService;
        this.aiExceptionHandler = aiExceptionHandler;
        this.businessErrorResponseResolver = businessErrorResponseResolver;
    }

    @GetMapping("/list")
    public Response list(@RequestParam("agentId") String agentId, HttpServletRequest request) {
        try {
            // The user name is taken from the request itself rather than from a parameter; only
            // the agent id is supplied by the caller.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(bindingService.listOrCreateImSessions(userAuthority.getUserName(), agentId));
        } catch (ImBusinessException e) {
            return businessErrorResponseResolver.resolve(e, null, "list im sessions failed");
        } catch (RuntimeException e) {
            // Rethrowing inside the lambda lets the shared handler build the failure response from
            // this exception.
            return aiExceptionHandler.handleException(() -> {
                throw e;
            }, "list im sessions failed");
        }
    }
}
