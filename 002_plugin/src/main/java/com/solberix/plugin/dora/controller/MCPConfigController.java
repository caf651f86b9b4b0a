/*
 * REST endpoints under /dora/config/mcp list, create, update and delete MCP server configurations,
 * and report whether one is still referenced. Every handler runs inside
 * aiExceptionHandler.handleException and first calls
 * DoraFunctionPoint.SYSTEM_MCP_SERVER.checkSupport(), so the feature gate comes before any
 * validation or service call. Create, update and delete go through DoraAuditLogService with an
 * INTEGRATION/MCP_CONFIG AuditCommand whose id, name and modified flag are set inside the recorded
 * action. Both create and update persist through the same saveMCPConfig call.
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

/**
 * Controller for MCP configuration management
 */
@RestController
@RequestMapping("/dora/config")
@DoraPermission
public class MCPConfigController {

    private final MCPConfigService mcpService;
    private final ExceptionHandler aiExceptionHandler;
    private final DoraAuditLogService auditLogService;

    /**
     * Services are taken from ConversationContext when the controller is built, so those beans
     * must be registered before then.
     */
    public MCPConfigController() {
        this.mcpService = ConversationContext.getBean(MCPConfigService.class);
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.auditLogService = ConversationContext.getBean(DoraAuditLogService.class);
    }

    /**
     * Get all MCP configurations
     */
    @GetMapping("/mcp/query")
    public Response queryMCPConfigList() {
        // All configs are returned with no scope or user filter, each mapped one-to-one to a DTO.
        return aiExceptionHandler.handleException(
                () -> {
                    DoraFunctionPoint.SYSTEM_MCP_SERVER.checkSupport();
                    List<MCPConfigBean> list = mcpService.getAllMCPConfigs();
                    List<MCPConfigDTO> result = list.stream().map(MCPConfigDTO::fromBean).collect(Collectors.toList());
                    return Response.ok(result);
                },
                "query mcp configs error"
        );
    }

    /**
     * Create an MCP configuration
     */
    @PostMapping("/mcp/create")
    public Response createMCPConfig(@RequestBody MCPConfigDTO dto, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(
                () -> {
                    DoraFunctionPoint.SYSTEM_MCP_SERVER.checkSupport();
                    if (dto == null) {
                        throw new IllegalArgumentException("MCP config cannot be null");
                    }
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
                    MCPConfigBean bean = dto.toBean();
                    // Clearing the id makes saveMCPConfig treat the bean as new, regardless of any
                    // id in the body.
                    bean.setId(null);
                    final AuditCommand command = DoraAuditCommandFactory.of(
                            userAuthority, "INTEGRATION", "MCP_CONFIG",
                            null, bean.getName(), "CREATE", httpRequest);
                    return auditLogService.record(command, () -> {
                        mcpService.saveMCPConfig(bean);
                        // The id is read back from the bean after saving, so both the audit entry
                        // and the response use whatever id saveMCPConfig placed on it.
                        command.setObjectId(bean.getId());
                        command.setObjectName(bean.getName());
                        command.setModified(true);
                        return Response.ok(bean.getId());
                    });
                },
                "create mcp config error"
        );
    }

    /**
     * Update an MCP configuration
     */
    @PostMapping("/mcp/update")
    public Response updateMCPConfig(@RequestBody MCPConfigDTO dto, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(
                () -> {
                    DoraFunctionPoint.SYSTEM_MCP_SERVER.checkSupport();
                    if (dto == null || StringUtils.isEmpty(dto.getId())) {
                        throw new IllegalArgumentException("MCP config id cannot be empty");
                    }
                    // The trimmed id is written back into the DTO so that lookup, toBean and the
                    // audit entry all use the same value; for example, " m1 " becomes "m1".
                    String normalizedId = dto.getId().trim();
                    dto.setId(normalizedId);
                    MCPConfigBean existing = mcpService.getMCPConfigById(normalizedId);
                    if (existing == null) {
                        throw new IllegalArgumentException("MCP config not found: " + normalizedId);
                    }
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
                    MCPConfigBean updated = dto.toBean();
                    final AuditCommand command = DoraAuditCommandFactory.of(
                            userAuthority, "INTEGRATION", "MCP_CONFIG",
                            normalizedId, updated.getName(), "UPDATE", httpRequest);
                    return auditLogService.record(command, () -> {
                        // The save is skipped when nothing differs, but the action is still
                        // audited with modified=false and success is returned.
                        boolean modified = MCPConfigAuditHelper.isModified(existing, updated);
                        command.setModified(modified);
                        if (modified) {
                            mcpService.saveMCPConfig(updated);
                        }
                        return Response.success();
                    });
                },
                "update mcp config error"
        );
    }

    /**
     * Delete an MCP configuration
     */
    @PostMapping("/mcp/delete/{id}")
    public Response deleteMCPConfig(@PathVariable("id") String id,
                                    HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(
                () -> {
                    DoraFunctionPoint.SYSTEM_MCP_SERVER.checkSupport();
                    UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
                    // The id is trimmed, and a null id stays null, before the lookup, the audit
                    // entry and both service calls.
                    String normalizedId = id == null ? null : id.trim();
                    MCPConfigBean existing = mcpService.getMCPConfigById(normalizedId);
                    final AuditCommand command = DoraAuditCommandFactory.of(
                            userAuthority, "INTEGRATION", "MCP_CONFIG",
                            normalizedId, existing == null ? null : existing.getName(), "DELETE",
                            httpRequest);
                    return auditLogService.record(command, () -> {
                        // References are cleared before the config itself is deleted. Both calls
                        // run even when no config was found, and in that case the audit entry is
                        // marked as unmodified.
                        mcpService.clearMCPConfigReference(normalizedId);
                        mcpService.deleteMCPConfig(normalizedId);
                        command.setModified(existing != null);
                        return Response.success();
                    });
                },
                "delete mcp config error"
        );
    }

    /**
     * Check whether an MCP configuration is still referenced
     */
    @GetMapping("/mcp/delete/check/{id}")
    public Response checkDeleteMCPConfig(@PathVariable("id") String id) {
        return aiExceptionHandler.handleException(
                () -> {
                    DoraFunctionPoint.SYSTEM_MCP_SERVER.checkSupport();
                    // The path id is passed on untrimmed, and the service's referenced flag is
                    // returned as the payload.
                    return Response.ok(mcpService.isMCPConfigReferenced(id));
                },
                "check delete mcp config error"
        );
    }
}
