/*
 * Returns the overall function-point license status as a DTO from GET
 * /dora/system/function/points.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.lic.FunctionPointService;
import com.solberix.plugin.dora.lic.bean.OverallLicenseStatus;
import com.solberix.plugin.dora.lic.dto.OverallLicenseStatusDTO;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dora/system")
@LoginStatusChecker
@DoraPermission
public class DoraSystemStatusController {
    
    private final FunctionPointService functionPointService = ConversationContext.getBean(FunctionPointService.class);
    
    @GetMapping("/function/points")
    public Response getFunctionPoints() {
        // Any exception from the service or from toDTO, including one caused by a null status, is
        // logged and answered with code 500 and a fixed message.
        try {
            OverallLicenseStatus status = functionPointService.getOverallLicenseStatus();
            OverallLicenseStatusDTO dto = status.toDTO();
            
            return Response.ok(dto);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Failed to get function points", e);
            return Response.error("500", "Failed to get function points");
        }
    }
}
