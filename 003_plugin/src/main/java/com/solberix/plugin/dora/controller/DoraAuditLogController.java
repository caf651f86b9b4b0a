/*
 * Serves a POST endpoint that lists audit log entries, passing a query DTO and the caller's
 * UserAuthority to DoraAuditLogService inside the shared ExceptionHandler.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditLogService;
import com.solberix.plugin.dora.agent.service.dto.audit.DoraAuditLogQueryDTO;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/agent/audit/logs")
@DoraPermission
public class DoraAuditLogController {

    private final DoraAuditLogService auditLogService = ConversationContext.getBean(DoraAuditLogService.class);

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    @PostMapping("/list")
    public Response list(@RequestBody(required = false) DoraAuditLogQueryDTO queryDTO, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpReq);
            // A missing body becomes a default-constructed DTO, so the service always receives a
            // non-null query object.
            DoraAuditLogQueryDTO safeQueryDTO = queryDTO == null ? new DoraAuditLogQueryDTO() : queryDTO;
            return Response.ok(auditLogService.query(safeQueryDTO, userAuthority));
        }, "query dora audit logs error");
    }
}
