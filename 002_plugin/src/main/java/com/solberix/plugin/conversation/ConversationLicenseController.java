/*
 * Serves GET ai/lic/support, which returns the LicenseService license DTO in an OK Response, with
 * failures handled by ExceptionHandler.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.LicenseService;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.stereotype.Controller;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.ResponseBody;

import javax.servlet.http.HttpServletRequest;

@Controller
@RequestMapping("ai/lic")
public class ConversationLicenseController {
    /**
     * Both collaborators are taken from ConversationContext once, when the controller is
     * constructed.
     */
    private final LicenseService licenseService;
    private final ExceptionHandler aiExceptionHandler;

    public ConversationLicenseController() {
        this.licenseService = ConversationContext.getBean(LicenseService.class);
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    }

    @GetMapping("/support")
    @ResponseBody
    public Response getLicenseInfo(HttpServletRequest request) {
        // The supplier runs inside handleException, which receives "get license info error" as the
        // message for any failure.
        return aiExceptionHandler.handleException(() ->
                        Response.ok(licenseService.getLicenseDTO()),
                "get license info error");

    }
}
