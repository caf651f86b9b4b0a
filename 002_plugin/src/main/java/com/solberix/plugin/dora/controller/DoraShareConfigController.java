/*
 * Reads and updates the switch that enables public sharing, under /dora/config/share. The class
 * demands PERMISSION_MANAGE_EDIT, while the GET handler carries its own plain @DoraPermission in
 * place of that code. Both handlers run inside ExceptionHandler.handleException with their own log
 * message.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.service.DoraShareConfigService;
import com.solberix.plugin.dora.auth.service.dto.DoraShareConfigDTO;
import com.solberix.plugin.dora.controller.request.DoraShareConfigSaveRequest;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dora/config/share")
@DoraPermission(DoraPermissionCode.PERMISSION_MANAGE_EDIT)
public class DoraShareConfigController {

    /**
     * Both beans are resolved once from ConversationContext when the controller is constructed.
     */
    private final DoraShareConfigService shareConfigService = ConversationContext.getBean(DoraShareConfigService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    @GetMapping("/public")
    @DoraPermission
    public Response getPublicShareConfig() {
        // The boolean from the service is wrapped in a DoraShareConfigDTO rather than returned
        // bare.
        return aiExceptionHandler.handleException(() ->
                        Response.ok(new DoraShareConfigDTO(shareConfigService.isPublicShareEnabled())),
                "get public share config error");
    }

    @PostMapping("/public")
    public Response updatePublicShareConfig(@RequestBody DoraShareConfigSaveRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // A null body returns an error response with an empty code and never reaches the
            // service.
            if (request == null) {
                return Response.error("", "request body cannot be empty");
            }
            // Otherwise the flag is stored exactly as sent, true or false, and the reply carries
            // no data.
            shareConfigService.setPublicShareEnabled(request.isPublicShareEnabled());
            return Response.success();
        }, "update public share config error");
    }
}
