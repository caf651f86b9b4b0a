/*
 * Serves the IM gateway endpoints: each handler calls ImGatewayService or ImAgentRunContextService
 * and wraps the result in Response.ok. Every handler runs inside handle, which turns an
 * ImBusinessException into a response from ImBusinessErrorResponseResolver and passes any other
 * RuntimeException to the shared ExceptionHandler, together with that endpoint's log message. Only
 * deliver and the Teams match handler build the caller's UserAuthority from the servlet request
 * and pass it on; the other handlers work without a user. The collaborators are set once at
 * construction and never reassigned.
 */
package com.solberix.plugin.dora.im.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.im.controller.request.ImAgentRunContextRequest;
import com.solberix.plugin.dora.im.controller.support.ImBusinessErrorResponseResolver;
import com.solberix.plugin.dora.im.exception.ImBusinessException;
import com.solberix.plugin.dora.im.service.ImAgentRunContextService;
import com.solberix.plugin.dora.im.service.ImGatewayService;
import com.solberix.plugin.dora.im.service.dto.ImChannelDeliveryRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUserMatchRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUsersRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImUsersByMobileRequestDTO;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.function.Supplier;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

/**
 * Exposes the IM gateway: delivering a message through a channel and reading the users of the
 * configured Feishu, DingTalk and Teams apps, and giving the run context of a message to a bound bot.
 */
@RestController
@RequestMapping("/external/api/im/gateway")
@DoraPermission
public class ImGatewayIntegrationController {

    private final ImGatewayService gatewayService;
    private final ExceptionHandler aiExceptionHandler;
    private final ImBusinessErrorResponseResolver businessErrorResponseResolver;
    private final ImAgentRunContextService runContextService;

    /**
     * Looks each service up in ConversationContext and creates its own error resolver.
     */
    public ImGatewayIntegrationController() {
        this(ConversationContext.getBean(ImGatewayService.class),
                ConversationContext.getBean(ExceptionHandler.class),
                new ImBusinessErrorResponseResolver(),
                ConversationContext.getBean(ImAgentRunContextService.class));
    }

    /**
     * Package-private, so code in this package can supply each collaborator directly instead of
     * through ConversationContext.
     */
    ImGatewayIntegrationController(ImGatewayService gatewayService,
                                   ExceptionHandler aiExceptionHandler,
                                   ImBusinessErrorResponseResolver businessErrorResponseResolver,
                                   ImAgentRunContextService runContextService) {
        this.gatewayService = gatewayService;
        this.runContextService = runContextService;
        this.aiExceptionHandler = aiExceptionHandler;
        this.businessErrorResponseResolver = businessErrorResponseResolver;
    }

    @PostMapping("/deliver")
    public Response deliver(@RequestBody ImChannelDeliveryRequestDTO request, HttpServletRequest httpRequest) {
        return handle(() -> {
            // The user is built inside the supplier, so a failure to build it goes through handle
            // like any other error.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            return Response.ok(gatewayService.deliver(request, userAuthority));
        }, "im gateway deliver failed");
    }

    @GetMapping("/feishu/users")
    public Response getFeishuUsers() {
        return handle(() -> Response.ok(gatewayService.getConfiguredFeishuUsers()), "get feishu users failed");
    }

    @GetMapping("/dingtalk/users")
    public Response getDingtalkUsers() {
        return handle(() -> Response.ok(gatewayService.getConfiguredDingtalkUsers()), "get dingtalk users failed");
    }

    @PostMapping("/teams/users")
    public Response getTeamsUsers(@RequestBody ImTeamsUsersRequestDTO request) {
        return handle(() -> Response.ok(gatewayService.getTeamsUsers(request)), "get teams users failed");
    }

    @PostMapping("/teams/users/match")
    public Response matchTeamsUsers(@RequestBody ImTeamsUserMatchRequestDTO request, HttpServletRequest httpRequest) {
        return handle(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            return Response.ok(gatewayService.matchTeamsUsers(request, userAuthority));
        }, "match teams users failed");
    }

    @PostMapping("/users/by-mobile")
    public Response getUsersByMobile(@RequestBody ImUsersByMobileRequestDTO request) {
        return handle(() -> Response.ok(gatewayService.getUsersByMobile(request)), "get im users by mobile failed");
    }

    @PostMapping("/run-context")
    public Response getRunContext(@Valid @RequestBody ImAgentRunContextRequest request) {
        // The @Valid body is checked before this method runs, so a validation failure never passes
        // through handle.
        return handle(() -> Response.ok(runContextService.getRunContext(request.getChannelType(), request.getBotId(),
                request.getExternalIdentity())), "get im agent run context failed");
    }

    private Response handle(Supplier<Response> responseSupplier, String logMessage) {
        // Supplier.get declares no checked exceptions, and Errors are not caught here, so they
        // propagate unchanged.
        try {
            return responseSupplier.get();
        } catch (ImBusinessException e) {
            // Business errors go to the resolver with null as its second argument and with the
            // endpoint's log message.
            return businessErrorResponseResolver.resolve(e, null, logMessage);
        } catch (RuntimeException e) {
            // ExceptionHandler takes a task rather than an exception, so the caught exception is
            // rethrown from a lambda to hand it over together with the log message.
            return aiExceptionHandler.handleException(() -> {
                throw e;
            }, logMessage);
        }
    }
}
