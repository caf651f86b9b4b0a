/*
 * Provides GET and POST endpoints under /dora/config/passport that read and set the global
 * passport switch held by DoraPassportConfig. Both run inside the shared ExceptionHandler, passing
 * it a message that names the operation that failed.
 */
package com.solberix.plugin.dora.passport.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.passport.config.DoraPassportConfig;
import com.solberix.plugin.dora.passport.controller.request.DoraPassportConfigUpdateRequest;
import com.solberix.plugin.dora.passport.service.dto.DoraPassportConfigDTO;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/config/passport")
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@DoraPermission(DoraPermissionCode.USER_MANAGE_DELETE)
public class DoraPassportConfigController {

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    @GetMapping
    @DoraPermission
    public Response getConfig(HttpServletRequest request) {
        // Builds a DTO that carries only the enabled flag.
        return aiExceptionHandler.handleException(() ->
                Response.ok(DoraPassportConfigDTO.builder()
                        .enabled(DoraPassportConfig.getInstance().getEnable())
                        .build()
                ), "get dora passport config error");
    }

    @PostMapping
    public Response updateConfig(HttpServletRequest request, @RequestBody DoraPassportConfigUpdateRequest updateRequest) {
        return aiExceptionHandler.handleException(() -> {
            // A missing body or a false flag both turn the switch off; only an explicit true
            // enables it.
            DoraPassportConfig.getInstance().setEnable(updateRequest != null && updateRequest.isEnabled());
            return Response.success();
        }, "update dora passport config error");
    }
}
