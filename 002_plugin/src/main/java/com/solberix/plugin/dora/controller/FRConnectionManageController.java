/*
 * Offers create, list, update and delete endpoints for FR connections under /dora/fr/connection,
 * behind cookie login and a Dora permission check. Each handler runs inside
 * ExceptionHandler.handleException and calls FineFRConnectionManageService; create and update
 * first copy the request's name, base URL and CSP hint into a fresh FRConnectionEntity. Entities
 * coming back from the service are mapped through FRConnectionResponse.from, so the entity type
 * itself is not returned. Only delete passes the calling user to the service.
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
 * FR connection management under {@code /dora/fr/connection}.
 */
@RestController
@RequestMapping("/dora/fr/connection")
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@DoraPermission
public class FRConnectionManageController {

    /**
     * Both beans are resolved once from ConversationContext when the controller is constructed.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final FineFRConnectionManageService manageService = ConversationContext.getBean(FineFRConnectionManageService.class);

    @PostMapping("/create")
    public Response create(@Valid @RequestBody FRConnectionRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // Thrown inside the lambda so it reaches the exception handler along with the log text
            // instead of escaping the controller.
            if (request == null) {
                throw new IllegalArgumentException("request cannot be null");
            }
            // Only these three request fields are copied; every other field of the new entity
            // keeps its default when handed to createConnection.
            FRConnectionEntity entity = new FRConnectionEntity();
            entity.setName(request.getName());
            entity.setBaseUrl(request.getBaseUrl());
            entity.setCspHint(request.getCspHint());
            FRConnectionEntity saved = manageService.createConnection(entity);
            return Response.ok(FRConnectionResponse.from(saved));
        }, "create FR connection error");
    }

    @GetMapping("/list")
    public Response list() {
        return aiExceptionHandler.handleException(() -> {
            List<FRConnectionEntity> all = manageService.listConnections();
            // Entities are mapped in the order the service returns them; an empty result gives an
            // ok response holding an empty list.
            return Response.ok(all.stream().map(FRConnectionResponse::from).collect(Collectors.toList()));
        }, "list FR connection error");
    }

    @PutMapping("/update/{id}")
    public Response update(@PathVariable("id") String id, @Valid @RequestBody FRConnectionRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // isBlank rejects null, empty and whitespace-only ids, and the id is trimmed before
            // use, so " abc " updates connection "abc".
            if (StringUtils.isBlank(id)) {
                throw new IllegalArgumentException("connection id cannot be empty");
            }
            // The patch holds only the three request fields; how they are merged into the stored
            // connection is decided by updateConnection.
            FRConnectionEntity patch = new FRConnectionEntity();
            patch.setName(request.getName());
            patch.setBaseUrl(request.getBaseUrl());
            patch.setCspHint(request.getCspHint());
            return Response.ok(FRConnectionResponse.from(manageService.updateConnection(id.trim(), patch)));
        }, "update FR connection error");
    }

    @DeleteMapping("/delete/{id}")
    public Response delete(@PathVariable("id") String id, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            if (StringUtils.isBlank(id)) {
                throw new IllegalArgumentException("connection id cannot be empty");
            }
            // Unlike create and update, the operator is built here because deleteConnection takes
            // it along with the id.
            final UserAuthority operator = UserAuthorityUtil.constructUser(httpRequest);
            // The id is trimmed as in update, and success returns no body.
            manageService.deleteConnection(operator, id.trim());
            return Response.success();
        }, "delete FR connection error");
    }
}
