/*
 * REST endpoints under /dora/config/auth that manage roles, permissions, user-role bindings,
 * per-user scope entries and agent reachability, and that query the caller's own capabilities and
 * agent visibility for a given user. The class declares PERMISSION_MANAGE_READ, and write
 * endpoints carry their own create or edit codes. Each handler runs inside the exception handler's
 * handleException with a failure message. Request bodies are mapped onto DTO builders before the
 * config or agent query service is called. Missing lists in a body become empty lists through
 * safeList, so the services never get a null list from here.
 */
package com.solberix.plugin.dora.auth.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.controller.request.DoraAgentReachabilityEntryRequest;
import com.solberix.plugin.dora.auth.controller.request.DoraAgentReachabilitySaveRequest;
import com.solberix.plugin.dora.auth.controller.request.DoraAuthRoleSaveRequest;
import com.solberix.plugin.dora.auth.controller.request.DoraRolePermissionReplaceRequest;
import com.solberix.plugin.dora.auth.controller.request.DoraUserRoleReplaceRequest;
import com.solberix.plugin.dora.auth.controller.request.DoraUserScopeEntryReplaceRequest;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPermissionStrategy;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.enums.DoraRoleType;
import com.solberix.plugin.dora.auth.service.DoraAuthConfigService;
import com.solberix.plugin.dora.auth.service.DoraAuthFrontendAgentQueryService;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityEntryDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityRuleDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraCurrentUserCapabilitiesDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraPageResponseDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraPermissionDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraRoleDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraScopeEntryDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserAgentVisibilityItemDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserScopePermissionDetailDTO;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/config/auth")
@DoraPermission(DoraPermissionCode.PERMISSION_MANAGE_READ)
public class DoraAuthConfigController {

    /**
     * All three collaborators are looked up once in the constructor and are used by every request.
     */
    private final DoraAuthConfigService authConfigService;
    private final DoraAuthFrontendAgentQueryService frontendAgentQueryService;
    private final ExceptionHandler aiExceptionHandler;

    public DoraAuthConfigController() {
        this.authConfigService = ConversationContext.getBean(DoraAuthConfigService.class);
        this.frontendAgentQueryService = ConversationContext.getBean(DoraAuthFrontendAgentQueryService.class);
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    }

    @GetMapping("/roles")
    public Response listRoles(HttpServletRequest request) {
        // The lambda's Response is passed back through handleException along with a message
        // describing this endpoint's failure.
        return aiExceptionHandler.handleException(() -> {
            List<DoraRoleDTO> roles = authConfigService.listRoles();
            return Response.ok(roles);
        }, "list auth roles error");
    }

    /**
     * Declares both create and edit codes combined with the OR strategy instead of the default
     * AND.
     */
    @PostMapping("/roles")
    @DoraPermission(value = {DoraPermissionCode.PERMISSION_MANAGE_CREATE, DoraPermissionCode.PERMISSION_MANAGE_EDIT}, strategy = DoraPermissionStrategy.OR)
    public Response saveRole(HttpServletRequest request, @RequestBody DoraAuthRoleSaveRequest roleSaveRequest) {
        return aiExceptionHandler.handleException(() -> {
            // The role type is always CUSTOM, because the request carries no type. The id, code,
            // name, description and enabled flag are copied from the body as given.
            DoraRoleDTO saved = authConfigService.saveCustomRole(DoraRoleDTO.builder()
                    .id(roleSaveRequest.getId())
                    .roleCode(roleSaveRequest.getRoleCode())
                    .roleName(roleSaveRequest.getRoleName())
                    .description(roleSaveRequest.getDescription())
                    .roleType(DoraRoleType.CUSTOM)
                    .enabled(roleSaveRequest.isEnabled())
                    .build());
            return Response.ok(saved);
        }, "save auth role error");
    }

    @GetMapping("/permissions")
    public Response listPermissions(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            List<DoraPermissionDTO> permissions = authConfigService.listPermissions();
            return Response.ok(permissions);
        }, "list auth permissions error");
    }

    /**
     * The bare annotation here declares the defaults, AGENT_USE_READ with AND, instead of the
     * class-level manage-read code.
     */
    @GetMapping("/current-user/capabilities")
    @DoraPermission
    public Response getCurrentUserCapabilities(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            // The user is built from the incoming request rather than from a parameter, so the
            // result describes the caller's own capabilities.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            DoraCurrentUserCapabilitiesDTO result = authConfigService.getCurrentUserCapabilities(userAuthority);
            return Response.ok(result);
        }, "get current user capabilities error");
    }

    @GetMapping("/user/scope/entries/detail")
    public Response getUserDeveloperPermissionDetail(HttpServletRequest request,
                                                     @RequestParam("userId") String userId) {
        // userId is a required query parameter, and the detail comes from the config service's
        // scope-permission lookup for that user.
        return aiExceptionHandler.handleException(() -> {
            DoraUserScopePermissionDetailDTO detail = authConfigService.getUserScopePermissionDetail(userId);
            return Response.ok(detail);
        }, "get user developer permission detail error");
    }

    @PostMapping("/role/permissions")
    @DoraPermission(DoraPermissionCode.PERMISSION_MANAGE_EDIT)
    public Response replaceRolePermissions(HttpServletRequest request,
                                           @RequestBody DoraRolePermissionReplaceRequest replaceRequest) {
        return aiExceptionHandler.handleException(() -> {
            // A body without permissionIds is sent as an empty list. For example, {"roleId":"r1"}
            // calls replaceRolePermissions("r1", []), and the service decides what an empty
            // replacement does.
            authConfigService.replaceRolePermissions(replaceRequest.getRoleId(), safeList(replaceRequest.getPermissionIds()));
            return Response.success();
        }, "replace role permissions error");
    }

    @PostMapping("/user/roles")
    @DoraPermission(DoraPermissionCode.PERMISSION_MANAGE_EDIT)
    public Response replaceUserRoles(HttpServletRequest request,
                                     @RequestBody DoraUserRoleReplaceRequest replaceRequest) {
        return aiExceptionHandler.handleException(() -> {
            // As with role permissions, a missing roleIds list is passed to the service as an
            // empty list for this user.
            authConfigService.replaceUserRoleBindings(replaceRequest.getUserId(), safeList(replaceRequest.getRoleIds()));
            return Response.success();
        }, "replace user roles error");
    }

    @PostMapping("/agent/reachability")
    @DoraPermission(DoraPermissionCode.PERMISSION_MANAGE_EDIT)
    public Response saveAgentReachability(HttpServletRequest request,
                                          @RequestBody DoraAgentReachabilitySaveRequest saveRequest) {
        return aiExceptionHandler.handleException(() -> {
            // Each request entry is copied field by field through toReachabilityEntryDTO. A
            // missing entries list yields a rule with agentId and baseMode but no entries.
            List<DoraAgentReachabilityEntryDTO> entries = safeList(saveRequest.getEntries()).stream()
                    .map(this::toReachabilityEntryDTO)
                    .collect(Collectors.toList());
            authConfigService.saveAgentReachability(DoraAgentReachabilityRuleDTO.builder()
                    .agentId(saveRequest.getAgentId())
                    .baseMode(saveRequest.getBaseMode())
                    .entries(entries)
                    .build());
            return Response.success();
        }, "save agent reachability error");
    }

    /**
     * keyword defaults to an empty string, page to 1 and size to 20. page and size bind to int, so
     * a non-numeric value fails during parameter binding before the handler runs.
     */
    @GetMapping("/user/agent/visibility/page")
    public Response getPermissionFrontendAgents(HttpServletRequest request,
                                                @RequestParam("userId") String userId,
                                                @RequestParam(value = "keyword", required = false, defaultValue = "") String keyword,
                                                @RequestParam(value = "page", required = false, defaultValue = "1") int page,
                                                @RequestParam(value = "size", required = false, defaultValue = "20") int size) {
        return aiExceptionHandler.handleException(() -> {
            DoraPageResponseDTO<DoraUserAgentVisibilityItemDTO> result = frontendAgentQueryService.queryPermissionFrontendAgents(userId, keyword, page, size);
            return Response.ok(result);
        }, "get permission frontend agents error");
    }

    @PostMapping("/user/scope/entries")
    @DoraPermission(DoraPermissionCode.PERMISSION_MANAGE_EDIT)
    public Response replaceUserScopeEntries(HttpServletRequest request,
                                            @RequestBody DoraUserScopeEntryReplaceRequest replaceRequest) {
        return aiExceptionHandler.handleException(() -> {
            // Each item supplies only its scope and effect. The principal type is fixed to USER,
            // and the userId and resourceType from the request are stamped onto every entry. For
            // example, userId u1 with two items gives two entries, both for principal u1 and the
            // same resource type.
            List<DoraScopeEntryDTO> entries = safeList(replaceRequest.getEntries()).stream()
                    .map(item -> DoraScopeEntryDTO.builder()
                            .principalType(DoraPrincipalType.USER)
                            .principalId(replaceRequest.getUserId())
                            .resourceType(replaceRequest.getResourceType())
                            .scope(item.getScope())
                            .effect(item.getEffect())
                            .build())
                    .collect(Collectors.toList());
            authConfigService.replaceUserScopeEntries(replaceRequest.getUserId(), replaceRequest.getResourceType(), entries);
            return Response.success();
        }, "replace user scope entries error");
    }

    /**
     * Copies the principal type, principal id and effect. No defaults are filled in, so null
     * request fields stay null in the DTO.
     */
    private DoraAgentReachabilityEntryDTO toReachabilityEntryDTO(DoraAgentReachabilityEntryRequest request) {
        return DoraAgentReachabilityEntryDTO.builder()
                .principalType(request.getPrincipalType())
                .principalId(request.getPrincipalId())
                .effect(request.getEffect())
                .build();
    }

    /**
     * Returns the caller's list itself when it is non-null. The fallback Collections.emptyList()
     * is immutable, so callers must only read from the result.
     */
    private <T> List<T> safeList(List<T> list) {
        return list != null ? list : Collections.emptyList();
    }
}
