/*
 * Builds a FineReport embed URL for the logged-in user through a single POST endpoint. The handler
 * checks that the request names an FR connection id and a template path. It then builds the user
 * from the HTTP request and passes the user id, connection id, template path and parameters to
 * FineFREmbedUrlBuilder. The resulting string is wrapped in FREmbedUrlResponse. All work runs
 * inside ExceptionHandler.handleException, so both the argument check and builder failures are
 * reported through that handler.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.integration.impl.FineFREmbedUrlBuilder;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.controller.dto.FREmbedUrlRequest;
import com.solberix.plugin.dora.controller.dto.FREmbedUrlResponse;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

/**
 * 返回 FineReport 嵌入式 URL.
 */
@RestController
@RequestMapping("/api/fr/embed")
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@DoraPermission
public class FREmbedUrlController {

    private final ExceptionHandler aiExceptionHandler;
    private final FineFREmbedUrlBuilder embedUrlBuilder;

    /**
     * Collaborators come from ConversationContext once, when the controller is created.
     */
    public FREmbedUrlController() {
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.embedUrlBuilder = ConversationContext.getBean(FineFREmbedUrlBuilder.class);
    }

    @PostMapping("/url")
    public Response buildEmbedUrl(@Valid @RequestBody FREmbedUrlRequest request,
                                   HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            // Only null is checked: an empty connection id or template path passes through to the
            // builder, and getParameters() is forwarded without any check.
            if (request == null || request.getFrConnId() == null
                    || request.getTemplatePath() == null) {
                throw new IllegalArgumentException("frConnId and templatePath are required");
            }
            UserAuthority user = UserAuthorityUtil.constructUser(httpRequest);
            // The builder receives the user id rather than the whole authority, so the URL is
            // built for that specific user.
            String embedUrl = embedUrlBuilder.buildEmbedUrl(
                    user.getUserId(),
                    request.getFrConnId(),
                    request.getTemplatePath(),
                    request.getParameters()
            );
            return Response.ok(FREmbedUrlResponse.of(embedUrl));
        }, "build FR embed URL error");
    }
}
