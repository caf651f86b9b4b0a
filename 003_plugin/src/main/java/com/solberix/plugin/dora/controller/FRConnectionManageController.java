/*
 * Provides create, list, update and delete endpoints for FR connection records under
 * /dora/fr/connection, each scoped to the user built from the incoming request. Every handler runs
 * its body inside ExceptionHandler.handleException with an operation-specific message, so argument
 * checks thrown here and service errors are turned into a Response by that handler instead of
 * escaping. Create and update both copy name, base URL and CSP hint from the request DTO into a
 * fresh FRConnectionEntity and hand it to FineFRConnectionManageService. Entities coming back from
 * the service are converted to FRConnectionResponse before being returned.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.entity.fr.FRConnectionEntity;
import com.solberix.plugin.dora.agent.service.integration.impl.FineFRConnectionManageService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.controller.dto.FRConnectionRequest;
import com.solberix.plugin.dora.controller.dto.FRConnectionResponse;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.bind.annotation.DeleteMapping;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.PutMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

/**
 * FR 连接管理控制器 —— CRUD（create/list/update/delete）.
 *
 * <p>仅服务于登录用户；管理操作需绑定对应的 DoraPermission。
 */
@RestController
@RequestMapping("/dora/fr/connection")
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@DoraPermission
public class FRConnectionManageController {

    /**
     * Both collaborators are looked up once, in the constructor, and never reassigned.
     */
    private final ExceptionHandler aiExceptionHandler;
    private final FineFRConnectionManageService manageService;

    public FRConnectionManageController() {
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.manageService = ConversationContext.getBean(FineFRConnectionManageService.class);
    }

    @PostMapping("/create")
    public Response create(@Valid @RequestBody FRConnectionRequest request,
                           HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            // The check sits inside the lambda so the IllegalArgumentException goes through the
            // same handler as service errors and yields a Response.
            if (request == null) {
                throw new IllegalArgumentException("request cannot be null");
            }
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);

            // Only name, base URL and CSP hint are copied; no id is set on the new entity here.
            FRConnectionEntity entity = new FRConnectionEntity();
            entity.setName(request.getName());
            entity.setBaseUrl(request.getBaseUrl());
            entity.setCspHint(request.getCspHint());

            // The entity returned by the service, not the one built above, is what gets converted
            // for the response.
            FRConnectionEntity saved = manageService.createConnection(userAuthority, entity);
            return Response.ok(FRConnectionResponse.from(saved));
        }, "create FR connection error");
    }

    @GetMapping("/list")
    public Response list(HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // One response object is produced per entity in the service's order; an empty result
            // gives an empty list in the response.
            List<FRConnectionEntity> all = manageService.listConnections(userAuthority);
            return Response.ok(
                    all.stream().map(FRConnectionResponse::from).collect(Collectors.toList())
            );
        }, "list FR connection error");
    }

    @PutMapping("/update/{id}")
    public Response update(@PathVariable("id") String id,
                           @Valid @RequestBody FRConnectionRequest request,
                           HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            // Blank covers null, empty and whitespace-only, so an id of only spaces is rejected
            // before any service call.
            if (StringUtils.isBlank(id)) {
                throw new IllegalArgumentException("connection id cannot be empty");
            }
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);

            // The patch carries no id; the target connection is identified by the separate id
            // argument.
            FRConnectionEntity patch = new FRConnectionEntity();
            patch.setName(request.getName());
            patch.setBaseUrl(request.getBaseUrl());
            patch.setCspHint(request.getCspHint());

            // The id is trimmed before use, so " abc " reaches the service as "abc".
            FRConnectionEntity result = manageService.updateConnection(userAuthority, id.trim(), patch);
            return Response.ok(FRConnectionResponse.from(result));
        }, "update FR connection error");
    }

    @DeleteMapping("/delete/{id}")
    public Response delete(@PathVariable("id") String id,
                           HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            if (StringUtils.isBlank(id)) {
                throw new IllegalArgumentException("connection id cannot be empty");
            }
            // The user is still built and passed for deletion, so the service can scope the delete
            // to that user.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            manageService.deleteConnection(userAuthority, id.trim());
            // Delete answers with a plain success Response that has no payload.
            return Response.success();
        }, "delete FR connection error");
    }
}
