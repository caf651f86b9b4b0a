/*
 * Serves a single GET endpoint, ai/lic/support, that returns the license information from
 * LicenseService, wrapped by the shared ExceptionHandler with a fixed error message.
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
     * Both beans are fetched from ConversationContext once, when the controller is constructed,
     * not on each request.
     */
    private final LicenseService licenseService =
            ConversationContext.getBean(LicenseService.class);

    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);

    @GetMapping(value = {"/support"})
    @ResponseBody
    public Response getLicenseInfo(HttpServletRequest request) {
        // The request parameter is never read; the response depends only on what getLicenseDTO
        // returns.
        return aiExceptionHandler.handleException(() -> Response.ok(licenseService.getLicenseDTO()), "get license info error");
    }
}
