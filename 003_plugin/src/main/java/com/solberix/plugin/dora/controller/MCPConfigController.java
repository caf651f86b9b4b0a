/*
 * Exposes REST endpoints under /dora/config/mcp that list, create, update and delete MCP
 * configuration entries, and that report whether an entry is still referenced. Every endpoint runs
 * its body through the exception handler with its own error message, and calls the
 * SYSTEM_MCP_SERVER function-point check before anything else. The three write endpoints build the
 * caller's authority from the request and create an audit command. They then hand the store change
 * to auditLogService.record as an action, and that action sets the command's id, name or modified
 * flag.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.audit.AuditCommand;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.MCPConfigBean;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditCommandFactory;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditLogService;
import com.solberix.plugin.dora.agent.service.audit.MCPConfigAuditHelper;
import com.solberix.plugin.dora.agent.service.dto.MCPConfigDTO;
import com.solberix.plugin.dora.agent.service.mcp.MCPConfigService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.lic.DoraFunctionPoint;
import com.fr.decision.webservice.Response;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/config")
@DoraPermission
public class MCPConfigController {


    /**
     * Looked up once per controller instance at construction, so ConversationContext must already
     * hold these beans when the controller is created.
     */
    private final MCPConfigService mcpService = ConversationContext.getBean(MCPConfigService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final DoraAuditLogService auditLogService = ConversationContext.getBean(DoraAuditLogService.class);

    @GetMapping("/mcp/query")
    public Response queryMCPConfigList() {
        return aiExceptionHandler.handleException(() -> {
            DoraFunctionPoint.SYSTEM_MCP_SERVER.checkSupport();
            List<MCPConfigBean> list = mcpService.getAllMCPConfigs();
            // Beans are converted to DTOs one for one in the service's order, and an empty store
            // gives an empty list.
            List<MCPConfigDTO> result = list.stream()
                    .map(MCPConfigDTO::fromBean)
                    .collect(Collectors.toList());
            return Response.ok(result);
        }, "query mcp configs error");
    }

    @PostMapping("/mcp/create")
    public Response createMCPConfig(@RequestBody MCPConfigDTO dto, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            DoraFunctionPoint.SYSTEM_MCP_SERVER.checkSupport();
            if (dto == null) {
                throw new IllegalArgumentException("MCP config cannot be null");
            }
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            MCPConfigBean bean = dto.toBean();
            // Clears any id sent in the body so it is never passed to saveMCPConfig; the id
            // returned to the client is read back from the bean after the save call.
            bean.setId(null);
            // The object id is null here because the new entry has none yet; it is set on the same
            // command instance once the save has run.
            AuditCommand command = DoraAuditCommandFactory.of(userAuthority, "INTEGRATION", "MCP_CONFIG",
                    null, bean.getName(), "CREATE");
            return auditLogService.record(command, () -> {
                mcpService.saveMCPConfig(bean);
                command.setObjectId(bean.getId());
                command.setObjectName(bean.getName());
                command.setModified(true);
                return Response.ok(bean.getId());
            });
        }, "create mcp config error");
    }

    @PostMapping("/mcp/update")
    public Response updateMCPConfig(@RequestBody MCPConfigDTO dto, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            DoraFunctionPoint.SYSTEM_MCP_SERVER.checkSupport();
            // A missing body or an empty id fails before any lookup is done or audit command is
            // created.
            if (dto == null || StringUtils.isEmpty(dto.getId())) {
                throw new IllegalArgumentException("MCP config id cannot be empty");
            }
            // The trimmed id is written back into the DTO so the lookup and the bean built from it
            // use the same key; e.g. " abc " is looked up and saved as "abc".
            String normalizedId = dto.getId().trim();
            dto.setId(normalizedId);
            MCPConfigBean existing = mcpService.getMCPConfigById(normalizedId);
            if (existing == null) {
                throw new IllegalArgumentException("MCP config not found: " + normalizedId);
            }
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            MCPConfigBean updated = dto.toBean();
            AuditCommand command = DoraAuditCommandFactory.of(userAuthority, "INTEGRATION", "MCP_CONFIG",
                    normalizedId, updated.getName(), "UPDATE");
            return auditLogService.record(command, () -> {
                // The comparison runs inside the recorded action, so when nothing differs the save
                // is skipped and the command is marked unmodified, yet the endpoint still answers
                // success.
                boolean modified = MCPConfigAuditHelper.isModified(existing, updated);
                command.setModified(modified);
                if (modified) {
                    mcpService.saveMCPConfig(updated);
                }
                return Response.success();
            });
        }, "update mcp config error");
    }

    @PostMapping("/mcp/delete/{id}")
    public Response deleteMCPConfig(@PathVariable("id") String id, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            DoraFunctionPoint.SYSTEM_MCP_SERVER.checkSupport();
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
            // A null path id stays null and is passed on to the service as is; otherwise
            // surrounding spaces are removed before the lookup and the delete.
            String normalizedId = id == null ? null : id.trim();
            // Fetched before deleting so the entry's name can go into the audit command; a missing
            // entry leaves the name null, but the clear and delete calls still run.
            MCPConfigBean existing = mcpService.getMCPConfigById(normalizedId);
            AuditCommand command = DoraAuditCommandFactory.of(userAuthority, "INTEGRATION", "MCP_CONFIG",
                    normalizedId, existing == null ? null : existing.getName(), "DELETE");
            return auditLogService.record(command, () -> {
                // References to the entry are cleared before the entry itself is deleted.
                mcpService.clearMCPConfigReference(normalizedId);
                mcpService.deleteMCPConfig(normalizedId);
                // Marks the audit entry as a real change only when the entry existed before the
                // call.
                command.setModified(existing != null);
                return Response.success();
            });
        }, "delete mcp config error");
    }

    @GetMapping("/mcp/delete/check/{id}")
    public Response checkDeleteMCPConfig(@PathVariable("id") String id) {
        return aiExceptionHandler.handleException(() -> {
            DoraFunctionPoint.SYSTEM_MCP_SERVER.checkSupport();
            // Returns the service's result as the response body; the delete endpoint does not
            // consult this check and clears references itself.
            return Response.ok(mcpService.isMCPConfigReferenced(id));
        }, "check delete mcp config error");
    }
}
